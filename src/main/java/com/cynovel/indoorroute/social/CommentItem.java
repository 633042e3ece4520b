/*
 * Plain holder for one comment's author, text, date, rating, social source, social id and status;
 * the no-argument constructor leaves every field null.
 */
package com.cynovel.indoorroute.social;

public class CommentItem
{
	public String author = null;
	public String text = null;
	public String date = null;
	public Float rating = null;
	public String social = null;
	public String socialId = null;
	public String status = null;
	
	public CommentItem(String author, String text, String date, float rating,
		String social, String socialId, String status)
	{
		this.author = author;
		this.text = text;
		this.date = date;
		this.rating = rating;
		this.social = social;
		this.socialId = socialId;
		this.status = status;
	}
	
	public CommentItem()
	{
	}
}
