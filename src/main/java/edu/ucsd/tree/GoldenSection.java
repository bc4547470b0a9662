package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Implements golden section optimization, a one variable, derivative free
 * method for finding scalar function extrema.
 *
 * DESCRIPTION:
 * Users need to specify an initial pair of points, and the search range.
 * The search checks and follows multiple extrema before quitting. If another
 * extreme is suggested by the evaluated points, that path is followed.
 * Otherwise, the best found solution is returned.
 */
public class GoldenSection
{
	private ExtremumFinder m_problem;
	/**
	 * Every function value is multiplied by this sign as it is evaluated: 1.0 when minimizing,
	 * -1.0 when maximizing. The search itself therefore always minimizes.
	 */
	private double m_dflip;
	private Point m_a;
	private Point m_b;
	private Point m_c;
	private Point m_final;
	private double m_dmin;
	private double m_dmax;
	private double m_dprecision;
	private LinkedList m_evaluatedPoints;//of Points. Private only to simplify the interface.
	private LinkedList m_extremePoints;//of Points. Private only to simplify the interface.
	/**
	 * Step magnification used when stepping forward past b to widen a bracket.
	 */
	private final double m_dGOLD = 1.61803399;
	/**
	 * Equals 1 - 0.61803399, the golden section fraction of an interval at which a new inner point
	 * is placed.
	 */
	private final double m_dgold = 0.38196601;
	private final double m_dTINY = 1.0e-20;
	private final double m_dzeroProblem = 1.0e-3;
	private boolean m_oshouldFindAnotherExtreme = false;
	private Point[] m_secondStart;

    public GoldenSection(ExtremumFinder efinder)
    {
    	m_problem = efinder;
    }
    
    /**Takes end points, and a window to search over, and returns the 
     * minimum. End points may not have been evaluated yet. Equal starting
     * points are an error.*/
    public Point findMinimum(double dx_a, double dx_b, double dmin, double dmax, double dprecision)
    {
    	return findMinimum(new Point(dx_a), new Point(dx_b), dmin, dmax, dprecision);
    }

    public Point findMinimum(Point pa, Point pb, double dmin, double dmax, double dprecision)
    {
    	if (pa.equals(pb))
    	{
    		Print.error("Equal starting points: " + pa.x);
    		End.exit();
    	}
    	m_dflip = 1.0;
    	m_a = pa;
    	m_b = pb;
    	m_dmin = dmin;
    	m_dmax = dmax;
    	m_dprecision = dprecision;
    	findExtremum();
    	compileResults();
    	
    	//release the working lists
    	m_evaluatedPoints = null;
    	m_extremePoints = null;
    	// Scores are stored flipped, so m_final's own f is restored in place before it is
    	// returned.
    	m_final.f *= m_dflip;//undo the flip first
    	return m_final;
    }

    /**Finds maximums, similar to findMinimum, but flips f(x).*/
    public Point findMaximum(double dx_a, double dx_b, double dmin, double dmax, double dprecision)
    {
    	return findMaximum(new Point(dx_a), new Point(dx_b), dmin, dmax, dprecision);
    }

    public Point findMaximum(Point pa, Point pb, double dmin, double dmax, double dprecision)
    {
    	if (pa.equals(pb))
    	{
    		Print.error("Equal starting points: " + pa.x);
    		End.exit();
    	}
    	m_dflip = -1.0;
    	m_a = pa;
    	m_b = pb;
    	m_dmin = dmin;
    	m_dmax = dmax;
    	m_dprecision = dprecision;
    	findExtremum();
    	compileResults();
    	
    	//release the working lists
    	m_evaluatedPoints = null;
    	m_extremePoints = null;
    	m_final.f *= m_dflip;//undo the flip to recover the max
    	return m_final;
    }
	
	/**
	 * Picks the best of the extreme points found and reports stats.
	 */
	private void compileResults()
	{
		int nsolutions = 1;
		
		Iterator it = m_extremePoints.iterator();
		// The list is never empty here, because every bracketing or golden path records at least
		// one extreme point. Smallest f is best for both minimum and maximum, since values are
		// flipped.
		m_final = (Point) it.next();//start with the first one
		
		while (it.hasNext())
		{
			nsolutions++;
			
			Point ptemp = (Point) it.next();
			
			if (ptemp.f < m_final.f)
				m_final = ptemp;
		}
		
		Print.dialog("There were " + nsolutions + " extreme points found, and " +
				m_evaluatedPoints.size() + " points evaluated.");
	}

	
	/**
	 * Brackets and searches from the starting points, then repeatedly scans
	 * the evaluated points, sorted by position, for local minima which have
	 * not been explored yet, and searches around each of them, until no new
	 * one turns up.
	 */
	private void findExtremum()
	{
		m_evaluatedPoints = new LinkedList();
		m_extremePoints = new LinkedList();
		// Starts true so the scan runs at least once. It is set true whenever a new search is
		// started, which forces another scan over the enlarged set of points.
		boolean odefinitelyFoundAll = true;
		
		if (bracketExtremum())
			golden();
		
		//perform search
		while (odefinitelyFoundAll)//may encounter a lower or higher point
		{
			odefinitelyFoundAll = false;
			
			// Sorts by x, because Point.compareTo orders by position only. Neighbours in the list
			// are then neighbours on the axis.
			Collections.sort(m_evaluatedPoints);
			
			int ntotalPoints = m_evaluatedPoints.size();
			// This is a snapshot, because golden() and bracketExtremum() append to the list during
			// the scan. At least two points exist, since the two distinct starting points are
			// always evaluated.
			Point[] candidatePts = new Point[ntotalPoints];
			int i;
			
			for (i = 0; i < ntotalPoints;)
			{
				candidatePts[i] = (Point) m_evaluatedPoints.get(i);
				i++;
			}
			
			//determine if the first point is lower than its neighbor
			Point plast = candidatePts[0];//    /
			Point pcurrent = candidatePts[1];//  /
			
			// The leftmost point is below its neighbour, so a minimum may lie at or beyond the
			// left end. Bracketing restarts from there.
			if (plast.f < pcurrent.f)//  first is lowest
			{
				if (!m_extremePoints.contains(plast))//has not been found
				{
					odefinitelyFoundAll = true;
					m_a = plast;
					m_b = pcurrent;
					
					if (bracketExtremum())
						golden();
				}
			}

			i = 2;
			
			while (i < ntotalPoints)// \/
			{
				Point pnext = candidatePts[i];
				
				// A local valley not yet recorded. contains() matches on x only. Triples whose
				// outer values are equal are skipped.
				if (plast.f >= pcurrent.f && pcurrent.f <= pnext.f &&
						plast.f != pnext.f && !m_extremePoints.contains(pcurrent))
				{
					m_a = plast;
					m_b = pcurrent;
					m_c = pnext;
					odefinitelyFoundAll = true;
					golden();
				}
				
				i++;
				plast = pcurrent;
				pcurrent = pnext;
			}

			// The rightmost point is still descending, so the search continues toward the right
			// end.
			if (pcurrent.f < plast.f && !m_extremePoints.contains(pcurrent))//  \
			{//last is lowest
				odefinitelyFoundAll = true;
				m_a = plast;
				m_b = pcurrent;
				
				if (bracketExtremum())
					golden();
			}
		}
	}

	/**Evaluates the end points if they are not evaluated yet, and steps
	 * downhill from them until the points a, b and c bracket an extremum.
	 * Returns true if a bracket was found. Returns false if the search ended
	 * on a plateau or at the limit of the search range, in which case the
	 * extreme point has already been recorded.
	 */
	private boolean bracketExtremum()
	{
		double ddu, dur, duq;
		Point ptemp = null;//used during copies

		/* Unless m_a.f and m_b.f are already set, this procedure will
		 * evaluate them and put them on the list of evaluated points. 
		 * */
		if (m_a.f == Double.NEGATIVE_INFINITY)//not yet evaluated
		{
			m_a.f = m_problem.evaluateFunction(m_a.x) * m_dflip;
			m_evaluatedPoints.add(m_a);
		}

		if (m_b.f == Double.NEGATIVE_INFINITY)//not yet evaluated
		{
			m_b.f = m_problem.evaluateFunction(m_b.x) * m_dflip;
			m_evaluatedPoints.add(m_b);
		}

		/* Order the points so that a is the higher one and b steps downhill. */

		if (m_a.f < m_b.f)//reverse points.
		{
			ptemp = m_a;
			m_a = m_b;
			m_b = ptemp;
		}
		else//a.f >= b.f so far
		{
			if (m_a.f == m_b.f)//create m_c size dgold from a
			{
				// The point is placed 0.382 of the way from a to b. For example, a.x=0 and b.x=1
				// give x=0.382.
				double dnewx = m_a.x + m_dgold * (m_b.x - m_a.x);

				m_c = new Point(dnewx);
				m_c.f = m_problem.evaluateFunction(m_c.x) * m_dflip;
				m_evaluatedPoints.add(m_c);
				
				if (m_c.f == m_a.f)//flat plateau
				{
					m_extremePoints.add(m_a);
					return false;
				}

				if (m_c.f < m_a.f)//new point lower
				{
					ptemp = m_c;//swap c and b
					m_c = m_b;
					m_b = ptemp;
					return true;
				}
				else//uphill, move a to former c position.
					m_a = m_c;
			}//c.f > a.f
		}
		// a is the higher point, so downhill runs from a through b. The limit ahead is m_dmin when
		// moving left and m_dmax when moving right.
		double dlimit = (m_a.x > m_b.x) ? m_dmin: m_dmax;//go same direction forwards

		if (m_b.x != dlimit)//create m_c size golden from b
		{
			double dnewx = m_b.x + m_dGOLD * (m_b.x - m_a.x);

			// A negative product means dnewx overshoots the limit. For example, a.x=0, b.x=1,
			// dmax=2 gives dnewx=2.618, which is clamped to 2.
			if ((dnewx - dlimit) * (m_b.x - dnewx) < 0.0)//feasability
				dnewx = dlimit;

			m_c = new Point(dnewx);
			m_c.f = m_problem.evaluateFunction(m_c.x) * m_dflip;
			m_evaluatedPoints.add(m_c);
		}
		else
		{//no wiggle room here, back down.
			m_c = m_b;
			double dnewx = m_b.x + m_dgold * (m_a.x - m_b.x);
			m_b = new Point(dnewx);
			m_b.f = (m_problem.evaluateFunction(m_b.x)) * m_dflip;
			m_evaluatedPoints.add(m_b);
		}

		//while m_b.f > m_c.f, step towards extrema
		while (m_b.f > m_c.f)
		{
			//parabolic extrapolation from a, b and c
			dur = (m_b.x - m_a.x) * (m_b.f - m_c.f);
			duq = (m_b.x - m_c.x) * (m_b.f - m_a.f);

			ddu = -0.5 * ((m_b.x - m_c.x) * duq - (m_b.x - m_a.x) * dur);
			
			// Nearly collinear points make the parabola's denominator vanish. It is replaced by
			// ±m_dTINY with the same sign, so the step stays finite.
			if (Math.abs(duq - dur) < m_dTINY)
			{
				ddu /= (duq >= dur) ? m_dTINY : -m_dTINY;
				ddu += m_b.x;
			}
			else
			{
				ddu /= (duq - dur);
				ddu += m_b.x;
			}
			/*The expression (m_b.x - ddu) * (ddu - m_c.x) > 0.
			 * is true iff ddu is between m_b and m_c.
			 */

			if ((m_b.x - ddu) * (ddu - m_c.x) > 0.0)//b and c bracking ddu
			{
				ptemp = new Point(ddu);
				ptemp.f = m_problem.evaluateFunction(ddu) * m_dflip;
				m_evaluatedPoints.add(ptemp);

				if (ptemp.f < m_c.f)
				{//minimum between b and c
					m_a = m_b;
					m_b = ptemp;
					return true;
				}
				else
				{
				if (ptemp.f > m_b.f)//minimum between a and u
				{
					m_c = ptemp;
					return true;
				}
				else
				{
					//limits are checked before stepping further
					if (m_c.x == dlimit)
					{
						//check for slight variance
						if (ptemp.f - m_c.f > m_dprecision)
						{//evaluate between b and c
							ddu = m_c.x + m_dgold * (m_b.x - m_c.x);
							ptemp = new Point(ddu);
							ptemp.f = m_problem.evaluateFunction(ddu) * m_dflip;
							m_evaluatedPoints.add(ptemp);
							// m_a only holds the new point briefly. After the shift at the end of
							// the loop, a=old b, b=new point, and c=old c at the limit.
							m_a = ptemp;
							ptemp = m_c;
							m_c = m_a;
						}
						else//flat at the limit
						{
							m_extremePoints.add(m_c);
							return false;
						}
					}
					else//try going forward again, c.f <= b.f
					{
						m_b = ptemp;
						ddu = m_c.x + m_dGOLD * (m_c.x - m_b.x);
		
						if ((ddu - m_c.x) * (dlimit - ddu) < 0.0)//feasability
							ddu = dlimit;	
					
						ptemp = new Point(ddu);
						ptemp.f = m_problem.evaluateFunction(ddu) * m_dflip;
						m_evaluatedPoints.add(ptemp);
					}
				}
				}
		
			}
			else
			{
				// The extrapolated point lies ahead of c but inside the search range.
				if ((m_c.x - ddu) * (ddu - dlimit) > 0.0)//c and dlimit bracketing ddu
				{
					ptemp = new Point(ddu);
					ptemp.f = m_problem.evaluateFunction(ddu) * m_dflip;
					m_evaluatedPoints.add(ptemp);
					if (ptemp.f < m_c.f)
					{//still going down, step forward again
						m_b = m_c;
						m_c = ptemp;
											
						ddu = m_c.x + m_dGOLD * (m_c.x - m_b.x);
				
						if ((ddu - m_c.x) * (dlimit - ddu) < 0.0)//feasability
							ddu = dlimit;	
						
						ptemp = new Point(ddu);
						ptemp.f = m_problem.evaluateFunction(ddu) * m_dflip;
						m_evaluatedPoints.add(ptemp);
					}
				}
				else
				{
					if (m_c.x == dlimit)
					{//already at the limit
						if (m_b.f - m_c.f > m_dprecision)
						{//not a flat spot
							ddu = m_c.x + m_dgold * (m_b.x - m_c.x);
							ptemp = new Point(ddu);
							ptemp.f = m_problem.evaluateFunction(ddu) * m_dflip;
							m_evaluatedPoints.add(ptemp);
							m_a = ptemp;
							ptemp = m_c;
							m_c = m_a;
						}
						else//flat at the limit
						{
							m_extremePoints.add(m_c);
							return false;
						}
					}
					else
					{
						//extrapolation beyond the limit, jump to the limit
						if ((ddu - dlimit)*(m_c.x - m_b.x) > 0.0)
						{
							ddu = dlimit;
							ptemp = new Point(ddu);	
							ptemp.f = m_problem.evaluateFunction(ddu) * m_dflip;
							m_evaluatedPoints.add(ptemp);
						}
						else//extrapolation pointed backwards, use default magnification
						{
							ddu = m_c.x + m_dGOLD * (m_c.x - m_b.x);
					
							if ((ddu - m_c.x) * (dlimit - ddu) < 0.0)//feasability
							{
								ddu = dlimit;	
							}
						
							ptemp = new Point(ddu);
							ptemp.f = m_problem.evaluateFunction(ptemp.x) * m_dflip;
							m_evaluatedPoints.add(ptemp);
						}
					}//limits
				}
			}
			//set up for next iteration
			m_a = m_b;
			m_b = m_c;
			m_c = ptemp;//initialize m_c to fresh point
		}
		return true;
	}

	/**Golden section search within the bracket a, b, c. The best point
	 * found is added to the list of extreme points.*/
	private void golden()
	{
		Point p1;//inner point on the side of a
		Point p2;//inner point on the side of c

		//split the longer of the two intervals
		if (Math.abs(m_c.x - m_b.x) > Math.abs(m_b.x - m_a.x))
		{
			p1 = m_b;
			p2 = new Point(m_b.x + m_dgold * (m_c.x - m_b.x));

			//no room left to split
			if (p2.equals(p1) || p2.equals(m_c))
			{
				m_extremePoints.add(p1);
				return;
			}

			p2.f = m_problem.evaluateFunction(p2.x) * m_dflip;
			m_evaluatedPoints.add(p2);
		}
		else
		{
			p2 = m_b;
			p1 = new Point(m_b.x + m_dgold * (m_a.x - m_b.x));

			//no room left to split
			if (p1.equals(p2) || p1.equals(m_a))
			{
				m_extremePoints.add(p2);
				return;
			}

			p1.f = m_problem.evaluateFunction(p1.x) * m_dflip;
			m_evaluatedPoints.add(p1);
		}
		// Convergence is judged on function values, not on interval width. All four values must
		// lie within m_dprecision of their neighbours.
		while (Math.abs(m_a.f - p1.f) > m_dprecision || Math.abs(p1.f - p2.f) > m_dprecision || Math.abs(p2.f - m_c.f) > m_dprecision)
		{
			// p2 is lower, so the minimum lies in [p1, c] and a is dropped. The other branch drops
			// c instead.
			if (p2.f < p1.f)
			{
				m_a = p1;
				p1 = p2;
				p2 = new Point(p1.x + m_dgold * (m_c.x - p1.x));
				if (p2.equals(p1) || p2.equals(m_c))
				{
					m_extremePoints.add(p1);
					return;
				}
				p2.f = m_problem.evaluateFunction(p2.x) * m_dflip;
				m_evaluatedPoints.add(p2);
			}
			else
			{
				m_c = p2;
				p2 = p1;
				p1 = new Point(p2.x + m_dgold * (m_a.x - p2.x));
				if (p1.equals(p2) || p1.equals(m_a))
				{
					m_extremePoints.add(p2);
					return;
				}
				p1.f = m_problem.evaluateFunction(p1.x) * m_dflip;
				m_evaluatedPoints.add(p1);
			}
		}
		if (p1.f < p2.f)
		{
			m_extremePoints.add(p1);
		}
		else
		{
			m_extremePoints.add(p2);
		}
	}
	
	public static class Point implements Comparable
	{
		double x, f;
		public Point(double d_x)
		{
			x = d_x;
			f = Double.NEGATIVE_INFINITY;
		}
		public double getPosition()
		{
			return x;
		}
		public double getScore()
		{
			return f;
		}
		/**
		 * Equality and ordering use x only, so two Points with the same position and different
		 * scores are the same point.
		 */
		public boolean equals(Object o)
		{
			try
			{
				Point p = (Point)o;
				return (x == p.x) ? true : false;
			}
			catch (ClassCastException ex)
			{
				ex.printStackTrace();
				Print.error("Used non Point class as argument in Point.equals()!");
				End.exit();
			}
			return false;
		}
		public int compareTo(Object o)
		{
			try
			{
				Point p = (Point)o;
				return (x > p.x) ? 1 : ((x < p.x) ? -1 : 0);
			}
			catch (ClassCastException ex)
			{
				ex.printStackTrace();
				Print.error("Used non Point class as argument in Point.compare()!");
				End.exit();
			}
			return 0;
		}
	}
}
