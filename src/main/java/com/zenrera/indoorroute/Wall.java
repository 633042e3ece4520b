/*
 * Holds the fixed properties of one wall, with its extent given as x and y bounds. Its identity is
 * its id alone.
 */
package com.zenrera.indoorroute;

public class Wall {
    public final int id;
    public final int signal_loss;
    public final double xmin,xmax,ymin,ymax;
    public final int thickness;
    public final String type;

    public Wall(int id, int signal_loss, double xmin, double xmax, double ymin, double ymax, int thickness, String type) {
        this.id = id;
        this.signal_loss = signal_loss;
        this.xmin = xmin;
        this.xmax = xmax;
        this.ymin = ymin;
        this.ymax = ymax;
        this.thickness = thickness;
        this.type = type;
    }
    /**
     * Compares only the ids, so two walls with equal ids but different bounds or loss count as
     * equal. For any non-Wall argument it falls back to identity and returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Wall) {
            return ((Wall)obj).id == id;
        }
        else return super.equals(obj);
    }
    /**
     * Matches equals, so a HashSet keeps at most one wall per id.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
