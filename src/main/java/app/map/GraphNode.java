/*
 * One cell's vertex for the path search in PipeGrid: link coordinates are {column, row}, neighbors
 * and weights are parallel lists, and distance, visited and previous hold per-search state.
 */
package app.map;

import java.util.Vector;

public final class GraphNode {
    public int[] position;
    public int[] linkTo;
    public int[] linkFrom;
    public Vector neighbors;
    public Vector weights;
    public int distance;
    public int flags;
    public int flipped;
    public boolean visited;
    public GraphNode previous;

    public GraphNode(int x, int y) {
        this.position = new int[2];
        this.linkTo = new int[2];
        this.linkFrom = new int[2];
        this.neighbors = new Vector();
        this.weights = new Vector();
        this.flags = 0;

        this.position[0] = x;
        this.position[1] = y;
    }
}
