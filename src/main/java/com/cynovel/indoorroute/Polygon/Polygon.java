package com.cynovel.indoorroute.Polygon;

import com.zenrera.indoorroute.IRPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon of a floor plan in x and y (z is left to the caller). Built vertex by vertex:
 * Polygon.Builder().addVertex(a).addVertex(b).addVertex(c).close().build().
 */
public class Polygon
{
	private final List<IRPoint> m_vertices;
	private final double m_minX, m_maxX, m_minY, m_maxY;

	private Polygon(List<IRPoint> vertices)
	{
		m_vertices = vertices;
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (IRPoint p : vertices) {
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
		}
		m_minX = minX;
		m_maxX = maxX;
		m_minY = minY;
		m_maxY = maxY;
	}

	public static Builder Builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final List<IRPoint> m_vertices = new ArrayList<>();
		private boolean m_closed;

		public Builder addVertex(IRPoint point)
		{
			if (m_closed)
				throw new IllegalStateException("the polygon is closed");
			m_vertices.add(point);
			return this;
		}

		/** Joins the last vertex to the first; no vertex can be added after. */
		public Builder close()
		{
			m_closed = true;
			return this;
		}

		public Polygon build()
		{
			if (!m_closed || m_vertices.size() < 3)
				throw new IllegalStateException("a polygon needs three vertices and close()");
			return new Polygon(new ArrayList<>(m_vertices));
		}
	}

	/**
	 * Whether the point lies inside, by the count of edges a ray from the point crosses (odd:
	 * inside). Works for concave polygons too.
	 */
	public boolean contains(IRPoint point)
	{
		if (point.x < m_minX || point.x > m_maxX || point.y < m_minY || point.y > m_maxY)
			return false;
		boolean inside = false;
		for (int i = 0, j = m_vertices.size() - 1; i < m_vertices.size(); j = i++) {
			IRPoint a = m_vertices.get(i), b = m_vertices.get(j);
			if ((a.y > point.y) != (b.y > point.y)
					&& point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x)
				inside = !inside;
		}
		return inside;
	}

	/** The centre of the minimum bounding rectangle, on the floor of the first vertex. */
	public IRPoint getMBRCenter()
	{
		return new IRPoint((m_minX + m_maxX) / 2, (m_minY + m_maxY) / 2, m_vertices.get(0).z);
	}
}
