package edu.ucsd.tree;

import edu.ucsd.asr.End;
import edu.ucsd.asr.Print;

import java.util.ArrayList;

/**
 * PowellSearch: searches extremum of a multidimensional function using the
 * Powell method of conjugate directions.</p>
 * The class is instantiated as
 * <code>
 * PowellSearch finder=new PowellSearch(N, extremum_finding_problem, min_limits, max_limits);
 * </code>
 * N is the number of dimensions of the search space.
 * extremum_finding_problem is an object implementing the interface
 * <code>ExtremumFinder</code>. <br/>
 * min_limits is a vector of the same dimension holding the minimum required values
 * for each of the dimensions of the search space and max_limits is a vector holding
 * the maximum for each dimension.
 * The actual search is performed by the calling
 * <blockquote><pre>
 * HyperPoint solution=finder.findMinimum(starting_position, search_directions, tolerance);
 * </pre></blockquote>
 * where extremum_finding_problem is the object providing the evaluateFunction() method
 * as described in interface <code>ExtremumFinder</code>, search_directions is
 * a list of N direction vectors, and tolerance is a double specifying the search
 * error tolerance.
 */
public class PowellSearch implements ExtremumFinder {

    /**
     * maximum number of iterations allowed
     */
    private static final double m_nmaxNumberOfIterations = 2000;
    private static final double m_dGOLD = 0.618033990;
    /**
     * golden section minimum search object, it performs the one-dimensional searches
     * needed for Powell's search.
     */
    private GoldenSection m_linmin = new GoldenSection(this);
    // the problem whose function is minimized
    private ExtremumFinder m_problem;
    // contains the point where the searching is performed
    private double[] m_dstart;
    // contains the direction along which the search is performed
    private double[] m_ddirection;
    // minimum values for each of the parameters
    private double[] m_dminValues;
    // maximum values for each of the parameters
    private double[] m_dmaxValues;
    // number of function evaluations performed
    private int m_ncounter;
    // when true it means the problem can be treated dimension per dimension.
    private boolean m_oindependentConstraints;

    /**
     * PowellSearch Constructor.
     * @param spaceDimension int  dimension of the parameter space
     * @param problem ExtremumFinder the class that will evaluate the problem function
     * @param minValues double[]  minimum values of each of the search dimensions
     * @param maxValues double[]  maximum values of each of the search dimensions
     */
    public PowellSearch(int spaceDimension, ExtremumFinder problem,
                        double[] minValues, double[] maxValues) {
        // The dimension is a static field shared by every HyperPoint and every PowellSearch.
        // Creating another instance changes it for all of them. It is set before the limit lengths
        // are checked.
        HyperPoint.m_nspaceDimension = spaceDimension;
        m_problem = problem;
        if (minValues.length != spaceDimension
            || maxValues.length != spaceDimension) {
            Print.error("Wrong dimension for limit vectors...");
            End.exit();
        }
        m_dminValues = minValues;
        m_dmaxValues = maxValues;
        m_oindependentConstraints = true;
        m_ncounter = 0;
    }

    /**
     * evaluateFunction not implemented in this method. To evaluate the function
     * along the current search line use the method with a single double parameter.
     * @param parameter double[]
     * @return double
     */
    public double evaluateFunction(double[] parameter) {
        // Only the single-parameter overload below is supported. This one always ends the program.
        Print.error("Class PowellSearch does not provide multidimensional support to evaluateFunction() method");
        End.exit();
        return Double.NaN;
    }

    /**
     * evaluateFunction does evaluate the function. We just have to reconstruct the
     * HyperPoint, creating the n-dimensional coordinates by adding our search array.
     * @param parameter double
     * @return double Evaluated function value.
     */
    public double evaluateFunction(double parameter) {
        // This relies on m_dstart and m_ddirection having been set by linmin before the golden
        // search calls back. Each call counts as one function evaluation.
        m_ncounter++;
        double[] arg = add(m_dstart, m_ddirection, parameter);
        return m_problem.evaluateFunction(arg);
    }

    /**
     * getValidRange returns an array containing the maximum range [r1,r2] of an
     * n-dimensional search vector x+V (being x and V n-dimensional vectors) can
     * explore, without violating problem constraints. In general consider the line
     * joining x at v, x+V and the limit in that space. The vector from x to the limit
     * (the shortest one) is the vector the one I will find with this method. Of course
     * if the problem constraints are such that any point in the boundary is a feasible
     * solution, the range will be infinity in either direction.
     * This case is selected by putting true in the m_oindependentConstraints flag.
     *
     * @param x double[] N dimensional starting point.
     * @param v double[] N dimensional vector.
     * @return double[2] r1 and r2 such that all the points x+lambda*v
     * with r1<lambda<r2 are within the valid problem range.
     * Notice, r1 and r2 can be qual to +Inf or -Inf.
     */
    private double[] getValidRange(double[] x, double[] v) {
        double[] bounds = new double[2];
        // Limits are treated one coordinate at a time. Dimensions with v_i=0 and infinite limits
        // do not restrict the range. For example, x=0, v=2, min=-4 and max=6 give [(-4-0)/2,
        // (6-0)/2] = [-2, 3].
        if (m_oindependentConstraints) {
            /* we have to get the minimum and maximum alphas (distances), that are
             * different from -infinity and +infinity (or to put it in other words
             * that exist), of each of the increasing lambda that will cause
             * each product x+lambda*v to be within the corresponding limits.
             * Remember the constraints does not depend on the
             * previous results. That means:
             * (a) First: before adjusting the boundaries, initialize them to -inf and +inf.
             * (b) For each x_i+lambda*v_i=min calculate the corresponding lambda and
             * its sign. If positive, and grater than our current minimum (initialized
             * to -inf), set it as the current minimum.
             * if negative and smaller than our current maximum (+ inf) set as maximum.
             * Same can be done with x_i+lambda*v_i=max for maximum and minimum respectively.
             * Dimensions with v_i=0 do not restrict the range.
             */
            bounds[0] = Double.NEGATIVE_INFINITY;
            bounds[1] = Double.POSITIVE_INFINITY;
            for (int i = 0; i < HyperPoint.m_nspaceDimension; i++) {
                if (v[i] > 0) {
                    if (! Double.isInfinite(m_dminValues[i])) {
                        double m = (m_dminValues[i] - x[i]) / v[i];
                        if (m > bounds[0]) {
                            bounds[0] = m;
                        }
                    }
                    if (! Double.isInfinite(m_dmaxValues[i])) {
                        double m = (m_dmaxValues[i] - x[i]) / v[i];
                        if (m < bounds[1]) {
                            bounds[1] = m;
                        }
                    }
                }
                else if (v[i] < 0) {
                    if (! Double.isInfinite(m_dminValues[i])) {
                        double m = (m_dminValues[i] - x[i]) / v[i];
                        if (m < bounds[1]) {
                            bounds[1] = m;
                        }
                    }
                    if (! Double.isInfinite(m_dmaxValues[i])) {
                        double m = (m_dmaxValues[i] - x[i]) / v[i];
                        if (m > bounds[0]) {
                            bounds[0] = m;
                        }
                    }
                }
            }
            return bounds;
        }
        /* The case of constraints that depend on other parameters has not
         * been implemented yet.
         * */
        Print.dialog("This option still not implemented...");
        End.exit();
        // never executed!
        return bounds;
    }

    /**
     * findMinimum uses Powell's algorithm to search for the minimum of the multi
     * dimensional function m_problem.evaluateFunction(). It uses the golden
     * section minimum search to perform the 1-dimensional searches.
     * @param startPoint double[] search vector starting point
     * @param eigenDirections ArrayList
     * @param dtolerance double minimum distance considered, between two points before stopping.
     * @return HyperPoint Minimum
     */
    public HyperPoint findMinimum(double[] startPoint,
                                     ArrayList eigenDirections, double dtolerance) {
        HyperPoint hpstart = new HyperPoint(startPoint);
        // The starting evaluation is counted too, so getCounter includes it.
        m_ncounter++;
        hpstart.m_dvalue = m_problem.evaluateFunction(hpstart.m_dposition);

        // Each pass runs a line search along every direction in turn. It records the direction
        // that gave the largest single drop (nbig and ddiff) and then decides whether that
        // direction is replaced.
        int niter = 1;
        while (true) {
            int nbig = -1;
            double ddiff = 0;
            HyperPoint hpprevious;
            HyperPoint hpcurrent = hpstart;
            double[] vector;
            for (int i = 0; i < HyperPoint.m_nspaceDimension; i++) {
                vector = (double[]) eigenDirections.get(i);
                hpprevious = hpcurrent;
                hpcurrent = linmin(hpprevious, vector, dtolerance);
                // A NaN result keeps the previous point, and that step is not counted for nbig. If
                // every step gives NaN, nbig stays -1 and no direction is replaced.
                if (Double.isNaN(hpcurrent.m_dvalue)) {
                    Print.warning("We got NaN as a minimum in linmin.");
                    hpcurrent = hpprevious;
                }
                else {
                    double dtemp = Math.abs(hpprevious.m_dvalue - hpcurrent.m_dvalue);
                    if (dtemp > ddiff) {
                        nbig = i;
                        ddiff = dtemp;
                    }
                }
            }
            // The stop test compares function values over a whole pass, not distances between
            // points.
            if (Math.abs(hpstart.m_dvalue - hpcurrent.m_dvalue) <= dtolerance) {
                return hpcurrent;
            }
            // niter is promoted to double for this comparison, so the loop stops after 2000
            // passes.
            if (niter == m_nmaxNumberOfIterations) {
                Print.error("maximum number of iterations exceeded!!!");
                return hpcurrent;
            }
            boolean oshouldRemove = false;
            // Along this vector from hpstart, lambda=1 is hpcurrent and lambda=2 is the
            // extrapolated point 2*hpcurrent-hpstart. That is why 2 must lie within the valid
            // range.
            vector = HyperPoint.sub(hpcurrent, hpstart);
            /* This vector points from hpstart to the extrapolated point */
            double[] bounds = getValidRange(hpstart.m_dposition, vector);
            if (bounds[1] >= 2 && bounds[0] <= 2) {
                /* the following point, extrapolated along the vector hpstart->hpcurrent is
                 * within problem constraints and can be evaluated.  */
                HyperPoint hpE = new HyperPoint(HyperPoint.add(hpcurrent, vector));
                m_ncounter++;
                hpE.m_dvalue = m_problem.evaluateFunction(hpE.m_dposition);
                // The new direction is taken only when the extrapolated value is below the start
                // value and this inequality holds. It is also skipped when the extrapolated point lies
                // outside the limits.
                if (hpE.m_dvalue < hpstart.m_dvalue) {
                    if (2 * (hpstart.m_dvalue + hpE.m_dvalue -
                             2 * hpcurrent.m_dvalue) *
                        Math.pow(hpstart.m_dvalue - hpcurrent.m_dvalue - ddiff, 2) <
                        ddiff * Math.pow(hpstart.m_dvalue - hpE.m_dvalue, 2)) {
                        oshouldRemove = true;
                    }
                }
            }
            else {
                oshouldRemove = false;
            }
            if (oshouldRemove && nbig >= 0) {
                /* replace the direction of largest decrease if the new vector is not negligible */
                Print.dialog("trying to find scale for new vector.");
                // Here linmin runs from hpcurrent along the same vector, so its alpha=0 is
                // hpstart.
                HyperPoint hpE = linmin(hpcurrent, vector, dtolerance);
                double[] v = HyperPoint.sub(hpE, hpcurrent);
                // A step that is tiny relative to the size of the position is not added as a
                // direction, but the search still moves to hpE.
                if (norm(v) > dtolerance * norm(hpE.m_dposition)) {
                    // This changes the caller's list. The replaced direction is removed, and the
                    // new one goes at the end, so the order of the directions changes.
                    eigenDirections.remove(nbig);
                    eigenDirections.add(v);
                }
                hpstart = hpE;
            }
            else {
                hpstart = hpcurrent;
            }
            niter++;
        }
    }

    /**
     * getCounter returns the counter representing the number of times
     * the evaluateFunction() was called. It is useful to measure performance.
     */
    public int getCounter() {
        return m_ncounter;
    }

    /**
     * linmin calculates a minimum on the line defined by the starting point 'p'
     * and the vector 'direction'. The <em>decreasing</em> linear real function
     * f(alpha)=p+alpha*direction defines the search line (direction points towards
     * increasing values of the function). alpha=1 corresponds to p+direction, Which is
     * the upper bound for the search (it can be more generic but the algorithm
     * here assumes so).
     * The returned value is the minimum equivalent HyperPoint.
     * @param p HyperPoint  starting search point
     * @param direction double[] direction vector
     * @param dtolerance double maximum tolerance error for the minimum search in the line.
     * @return HyperPoint found minimum.
     */
    private HyperPoint linmin(HyperPoint p, double[] direction, double dtolerance) {
        m_ddirection = direction;
        // The line is shifted back by one direction vector, so alpha=1 is p itself, alpha=0 is
        // p-direction and alpha=2 is p+direction. The limits and the golden search are both
        // measured on this alpha scale.
        m_dstart = HyperPoint.sub(p, m_ddirection);
        double[] bounds = getValidRange(m_dstart, m_ddirection);
        // we give a new chance to round errors
        if (Math.abs(bounds[0] - 1) < 1e-7) {
            bounds[0] = 1;
        }
        if (Math.abs(bounds[1] - 1) < 1e-7) {
            bounds[1] = 1;
        }
        // The valid range must contain alpha=1, which means p itself must lie inside the limits.
        if (bounds[0] > 1 || bounds[1] < 1) {
            Print.dialog(new StringBuffer().append("bug in determining boundaries... ").append(bounds[0]).
                         append("\t").
                         append(bounds[1]).toString());
            End.exit();
        }
        // alpha_2:
        double next = 2;
        // There is no room past p, so the second bracketing point goes backwards. If the range
        // allows it, that is p-direction (alpha=0). Otherwise it is a golden fraction of the way
        // toward the lower bound, e.g. bounds[0]=0.5 gives 1+0.618*(-0.5)=0.691. If there is no
        // room either way, p is returned unchanged.
        if (bounds[1] < 1 + dtolerance) {
            // we do descend in the upwards direction
            if (bounds[0] < 0) {
                next = 0;
            }
            else if (bounds[0] > 1 - dtolerance) {
                return p;
            }
            else {
                next = 1 + m_dGOLD * (bounds[0] - 1);
            }
        }
        else if (next >= bounds[1]) {
            next = 1 + m_dGOLD * (bounds[1] - 1);
        }

        // Point a reuses the value already known at p, so it is not evaluated again.
        GoldenSection.Point a = new GoldenSection.Point(1);
        a.f = p.m_dvalue;
        GoldenSection.Point b = new GoldenSection.Point(next);
        GoldenSection.Point point = m_linmin.findMinimum(a, b, bounds[0], bounds[1], dtolerance);
        HyperPoint solution = new HyperPoint(add(m_dstart, m_ddirection, point.x));
        boolean otrouble = false;
        // The point found by the golden search may land slightly outside the limits. Any such
        // coordinate is clamped, and then point.f no longer belongs to the position, so the
        // function is evaluated again.
        for (int i = 0; i < HyperPoint.m_nspaceDimension; i++) {
            if (solution.m_dposition[i] < m_dminValues[i]) {
                solution.m_dposition[i] = m_dminValues[i];
                otrouble = true;
            }
            else if (solution.m_dposition[i] > m_dmaxValues[i]) {
                solution.m_dposition[i] = m_dmaxValues[i];
                otrouble = true;
            }
        }
        if (otrouble) {
            m_ncounter++;
            solution.m_dvalue = m_problem.evaluateFunction(solution.m_dposition);
        }
        else {
            solution.m_dvalue = point.f;
        }
        return solution;
    }

    /**
     * add adds two vectors using a real constant
     * @param x double[]
     * @param y double[]
     * @param z double constant
     * @return double[]
     */
    public static double[] add(double[] x, double[] y, double z) {
        // The length comes from the shared static dimension, not from x or y.
        double[] res = new double[HyperPoint.m_nspaceDimension];
        for (int i = 0; i < res.length; i++) {
            res[i] = x[i] + z * y[i];
        }
        return res;
    }

    /**
     * norm returns the norm of a vector
     * @param v double[]
     * @return double
     */
    private static double norm(double[] v) {
        // This is the Euclidean length. An empty array gives 0.
        double score = 0;
        for (int i = 0; i < v.length; i++) {
            score += Math.pow(v[i], 2);
        }
        return Math.sqrt(score);
    }

    /**
     * HyperPoint To represent an arbitrary n-dimensional point to
     * use with n-dimensional search methods.
     */
    public static class HyperPoint {
        protected static int m_nspaceDimension;
        protected double[] m_dposition;
        protected double m_dvalue;

        /**
         * HyperPoint Constructor
         * @param position double[]
         */
        public HyperPoint(double[] position) {
            // A wrong length ends the program. The array is stored without copying, so later
            // changes by the caller are seen here.
            if (position.length != m_nspaceDimension) {
                Print.dialog("Wrong dimension of the point position.");
                End.exit();
            }
            else {
                m_dposition = position;
                // The value stays NaN until someone evaluates it.
                m_dvalue = Double.NaN;
            }
        }

        /**
         * getPosition returns the position of the point in space
         * @return double[]
         */
        public double[] getPosition() {
            // A copy is returned, so callers cannot change the stored position.
            return (double[]) m_dposition.clone();
        }

        /**
         * getValue returns the value at this point in the search space
         * @return double
         */
        public double getValue() {
            return m_dvalue;
        }

        /**
         * subtracts
         * @param x HyperPoint
         * @param y HyperPoint
         * @return double[]
         */
        public static double[] sub(HyperPoint x, HyperPoint y) {
            double[] diff = new double[m_nspaceDimension];
            for (int i = 0; i < m_nspaceDimension; i++) {
                diff[i] = x.m_dposition[i] - y.m_dposition[i];
            }
            return diff;
        }

        /**
         * subtracts
         * @param x HyperPoint
         * @param y double[]
         * @return double[]
         */
        public static double[] sub(HyperPoint x, double[] y) {
            double[] diff = new double[m_nspaceDimension];
            for (int i = 0; i < m_nspaceDimension; i++) {
                diff[i] = x.m_dposition[i] - y[i];
            }
            return diff;
        }

        /**
         * add adds
         * @param x HyperPoint
         * @param y double[]
         * @return double[]
         */
        public static double[] add(HyperPoint x, double[] y) {
            double[] res = new double[m_nspaceDimension];
            for (int i = 0; i < m_nspaceDimension; i++) {
                res[i] = x.m_dposition[i] + y[i];
            }
            return res;
        }
    }
}
