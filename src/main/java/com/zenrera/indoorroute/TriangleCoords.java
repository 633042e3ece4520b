/*
 * Finds the two points that lie at given distances from two fixed base points, which is where two
 * circles intersect. The constructors copy the base points and call init, which precomputes the
 * squares, cross terms and differences of their coordinates. Each calc call reuses those cached
 * terms, writes one candidate into each output point and returns nothing.
 */
package com.zenrera.indoorroute;

public class TriangleCoords {
    private double x1Squared;
    private double x2Squared;
    private double y1Squared;
    private double y2Squared;
    private double crossX;
    private double crossY;
    private double deltaX;
    private double deltaY;

    private double deltaXSquared;
    private double deltaYSquared;
    private double xConstant;
    private double negDeltaY;
    private Point pt1;
    private Point pt2;

    public static class Point {
        public double x, y;
        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
        public Point(Point p) {
            this.x = p.x;
            this.y = p.y;
        }
    }

    /**
     * The copies mean later changes to the caller's Point objects do not reach the cached terms.
     */
    public TriangleCoords(Point src1, Point src2) {
        pt1 = new Point(src1);
        pt2 = new Point(src2);
        init();
    }
    public TriangleCoords(double x1, double y1, double x2, double y2) {
        pt1 = new Point(x1,y1);
        pt2 = new Point(x2,y2);
        init();
    }

    /**
     * Runs only from the constructors, after pt1 and pt2 are set; because nothing recomputes these
     * fields, the base points are fixed for each instance.
     */
    private void init() {
        x1Squared = pt1.x * pt1.x;
        x2Squared = pt2.x * pt2.x;
        y1Squared = pt1.y * pt1.y;
        y2Squared = pt2.y * pt2.y;

        crossX = 2 * pt2.x * pt1.x;
        deltaX = (pt1.x - pt2.x);
        deltaXSquared =  deltaX*deltaX;
        crossY = 2 * pt2.y * pt1.y;
        deltaY = (pt1.y - pt2.y);
        deltaYSquared = deltaY*deltaY;

        negDeltaY = (pt2.y - pt1.y);
        // Expands -(pt1.x - pt2.x)², so it always equals -deltaXSquared.
        xConstant = -x1Squared+crossX-x2Squared;
    }

    //wyznacza dwa mozliwe polozenia punktu (pt1 i pt2 to wspolrzedne bazowych BTSow)
    public void calc(double dist1,double dist2,Point outPt1,Point outPt2) {
        // Example: pt1 (0,0), pt2 (2,0), both distances √2. Then r1Squared and r2Squared are 2,
        // constReference is -4+8=4, distDiff is 0, commonSqrtArgs is 4·4·4=64, sqrtNoDeltaX is 4,
        // and topNodeFactor is 8, so outPt1 is (1,-1) and outPt2 is (1,1).
        double r1Squared = dist1*dist1;
        double r2Squared = dist2*dist2;
        double distSum = dist1+dist2;
        double constReference = xConstant+
            (distSum+negDeltaY)*(distSum+deltaY);
        double distDiff = -dist1+dist2;

        // With D² as the squared base distance, this reduces to (D² −
        // (dist2−dist1)²)·((dist1+dist2)² − D²)·deltaXSquared. It is negative when the circles do
        // not meet, and Math.sqrt then yields NaN for the outputs. It is zero when the circles
        // touch, so both outputs coincide.
        double commonSqrtArgs =
            -((negDeltaY+distDiff)*(distDiff+deltaY)+xConstant) *
            constReference * deltaXSquared;
        // The same root without the deltaXSquared factor, used by the x coordinates.
        double sqrtNoDeltaX = Math.sqrt(-((negDeltaY+distDiff)*(distDiff+deltaY)+xConstant) * constReference);

        // The rest of the x numerator, which does not depend on the root; in the example above it
        // is −2·(−4)=8.
        double topNodeFactor =
                    x1Squared * deltaX +
                        (y2Squared -
                        crossY -
                        r1Squared +
                        y1Squared +
                        r2Squared -
                        x2Squared)*
                    pt1.x-
                pt2.x * (r2Squared - r1Squared -
                        x2Squared - y2Squared +
                        crossY - y1Squared);

        // wspolrzedna x dla pierwszego punktu
        outPt1.x = (deltaY * Math.copySign(sqrtNoDeltaX, deltaX) + topNodeFactor) * 0.5 /
        //wspolny mianownik
            (
                (x1Squared -
                 crossX +
                 x2Squared +
                 deltaYSquared));

         // Takes the negative root, while outPt2.y takes the positive one. The denominator is
         // 2·D², so base points that coincide divide by zero and give NaN or infinity, as the x
         // denominators (D²) do.
         outPt1.y = (-Math.sqrt(commonSqrtArgs)+
                y1Squared * pt1.y -
                y1Squared * pt2.y +
                (r2Squared +
                 x1Squared -
                 r1Squared +
                 x2Squared -
                 crossX -
                 y2Squared)*pt1.y+
                 y2Squared * pt2.y +
             (x2Squared - crossX + r1Squared - r2Squared + x1Squared)*pt2.y)
        //common denominator for outPt1.y and outPt2.y
        / (y1Squared*2 - crossY*2 + y2Squared*2 + deltaXSquared*2);


        //-------------------------
        // drugi kandydat na polozenie
        //-------------------------
        topNodeFactor = x1Squared * pt1.x-
                x1Squared * pt2.x +
                (y1Squared -
                crossY + y2Squared +
                r2Squared - r1Squared -
                x2Squared)*pt1.x -
                pt2.x * (-r1Squared -
                x2Squared + r2Squared -
                y1Squared + crossY -
                y2Squared);

        // Uses the same root as outPt1.x, on the opposite side.
        outPt2.x = (negDeltaY * Math.copySign(sqrtNoDeltaX, deltaX) + topNodeFactor) * 0.5 /
            ((x1Squared - crossX +
            x2Squared + deltaYSquared));

        // wspolny mianownik
        double mianownik = (y1Squared*2 - crossY*2 + y2Squared*2 + deltaXSquared*2);
        // This root argument is commonSqrtArgs with its factors reordered, so the two y values
        // differ only in the sign of the root.
        outPt2.y = (Math.sqrt(-deltaXSquared *
                ((distSum+deltaY)*
                (distSum+negDeltaY)+xConstant) *
                (xConstant +(distDiff+deltaY) *
                        (distDiff+negDeltaY))) +
                y1Squared * pt1.y -
                y1Squared * pt2.y +
                (r2Squared +
                        x1Squared -
                        r1Squared +
                        x2Squared - crossX - y2Squared)*pt1.y +
                y2Squared * pt2.y +
                (x2Squared - crossX + r1Squared - r2Squared + x1Squared)*pt2.y) / mianownik;
    }
}
