/*
 * Smooths the image file at a path in place with cvSmooth defaults and overwrites it; files that
 * fail to load are left untouched.
 */
package com.zenrera.indoorroute.ml;

import static org.bytedeco.javacpp.opencv_core.*;
import static org.bytedeco.javacpp.opencv_highgui.*;
import static org.bytedeco.javacpp.opencv_imgproc.*;

public class Smoother {
	public static void smooth(String path){
		IplImage img = cvLoadImage(path);
		if(img == null) return;
		cvSmooth(img, img);
		cvSaveImage(path, img);
		cvReleaseImage(img);
		
	}
}
