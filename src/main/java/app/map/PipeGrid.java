/*
 * Keeps a graph over MapGrid's 20 by 30 cells and finds shortest routes through it. connect,
 * disconnect, flagColumnRuns and clearColumnFlags edit each cell node's flag bits and then call
 * rebuildGraph. rebuildGraph discards every link, rebuilds neighbors and weights from those flags,
 * and stores every flagged node in the singleton's nodes list. findPath runs Dijkstra over that
 * list and returns the route as {x, y, flags} entries from destination back to start, or null when
 * the destination is unreachable. The grid and the list are shared singletons, so the rebuild
 * after each edit is what keeps searches in step with the flags.
 */
package app.map;

import app.hotel.AppData;
import battle.BattleSlot;
import battle.ItemTemplate;
import java.util.Vector;
import ralrarex.android.util.BitFlags;

public final class PipeGrid {
    /**
     * Created lazily by getInstance; the static methods all reach the node list through it.
     */
    private static PipeGrid instance = null;
    public Vector nodes = new Vector();
    /**
     * Edge weights: a horizontal link costs cellCost per column crossed, links for flags 4, 8 and
     * 16 cost their own values, and each step along a column run costs columnCost.
     */
    private static int cellCost = 10;
    private static int flag4Cost = 5;
    private static int flag8Cost = 5;
    private static int flag16Cost = 4;
    private static int columnCost = 3;

    public static PipeGrid getInstance() {
        if(instance == null) {
            instance = new PipeGrid();
        }
        return instance;
    }

    /**
     * Sets flag 2 on every cell of each maximal run of active kind-4 cells in this column, which
     * is what lets rebuildGraph put those cells into the search.
     */
    public static void flagColumnRuns(int tile_col) {
        int tile_row = 0;
        MapGrid grid = MapGrid.getInstance();
        BattleSlot[][] slots = grid.cells;
        while(tile_row < 20) {
            if(slots[tile_row][tile_col].active && slots[tile_row][tile_col].card != null && slots[tile_row][tile_col].card.kind == 4) {
                int start_row = tile_row;
                tile_row++;
                while(tile_row < 20 && slots[tile_row][tile_col].active && slots[tile_row][tile_col].card != null && slots[tile_row][tile_col].card.kind == 4) {
                    tile_row++;
                }
                for(int i = start_row; i < tile_row; i++) {
                    slots[i][tile_col].node.flags = BitFlags.set(slots[i][tile_col].node.flags, 2);
                }
                // The cell that ended the run failed the test, so it is skipped.
                tile_row++;
            } else {
                tile_row++;
            }
        }
        rebuildGraph();
    }

    /**
     * The row range is inclusive and unchecked; both ends must lie in 0..19.
     */
    public static void clearColumnFlags(int tile_col, int tile_row_beg, int tile_row_end) {
        MapGrid grid = MapGrid.getInstance();
        BattleSlot[][] slots = grid.cells;
        for(int i = tile_row_beg; i <= tile_row_end; i++) {
            GraphNode node = slots[i][tile_col].node;
            node.flags = BitFlags.clear(node.flags, 2);
        }
        rebuildGraph();
    }

    /**
     * Clears the upper flags 4, 8 and 16 here and the lower flags 32, 64 and 128 on the cell
     * linkTo points at. node must therefore be the upper end written by connect, and linkTo is
     * left unchanged.
     */
    public static void disconnect(GraphNode node) {
        node.flags = BitFlags.clear(node.flags, 16);
        node.flags = BitFlags.clear(node.flags, 4);
        node.flags = BitFlags.clear(node.flags, 8);
        MapGrid grid = MapGrid.getInstance();
        BattleSlot[][] slots = grid.cells;
        node = slots[node.linkTo[1]][node.linkTo[0]].node;
        node.flags = BitFlags.clear(node.flags, 128);
        node.flags = BitFlags.clear(node.flags, 32);
        node.flags = BitFlags.clear(node.flags, 64);
        rebuildGraph();
    }

    /**
     * side is 0 or 1 and picks which end of the item's width sits on the upper row. For width 2 at
     * column 5, side 0 links (5, row) to (6, row + 1) and side 1 links (6, row) to (5, row + 1).
     * row + 1 must be below 20.
     */
    public static void connect(ItemTemplate template, int col, int row, int side) {
        MapGrid grid = MapGrid.getInstance();
        BattleSlot[][] slots = grid.cells;
        int lower_flag;
        int upper_flag;
        // Flag pair by kind: kind 2 with width 1 uses 4/32, other kind-2 widths use 8/64, kind 3
        // uses 16/128, and every other kind uses 4/32.
        if(template.kind == 2) {
            if(template.width == 1) {
                lower_flag = 32;
                upper_flag = 4;
            } else {
                lower_flag = 64;
                upper_flag = 8;
            }
        } else if(template.kind == 3) {
            lower_flag = 128;
            upper_flag = 16;
        } else {
            lower_flag = 32;
            upper_flag = 4;
        }
        int beg_col = col + (template.width - 1) * side;
        int end_col = col + (template.width - 1) * (1 - side);

        slots[row][beg_col].node.flags = BitFlags.set(slots[row][beg_col].node.flags, upper_flag);
        slots[row + 1][end_col].node.flags = BitFlags.set(slots[row + 1][end_col].node.flags, lower_flag);

        // rebuildGraph reads flipped to aim flag-8 and flag-16 links one column right (0) or left
        // (1).
        slots[row][beg_col].node.flipped = side;

        slots[row][beg_col].node.linkTo[0] = end_col;
        slots[row][beg_col].node.linkTo[1] = row + 1;

        slots[row + 1][end_col].node.linkFrom[0] = beg_col;
        slots[row + 1][end_col].node.linkFrom[1] = row;

        rebuildGraph();
    }

    // Settles the closest unvisited node each pass until the target is reached; returns the pass count.
    private int runDijkstra(GraphNode dest_ticker) {
        int passes = 0;
        while(true) {
            passes++;
            try {
                // Linear scan for the nearest unvisited node. Nodes still at Integer.MAX_VALUE
                // never win, so once every reachable node is visited min_ind stays -1 and the
                // search stops.
                int min_ind = -1;
                int min_dist = Integer.MAX_VALUE;

                for(int i = 0; i < nodes.size(); i++) {
                    GraphNode node = (GraphNode)nodes.elementAt(i);
                    if(!node.visited && node.distance < min_dist) {
                        min_dist = node.distance;
                        min_ind = i;
                    }
                }
                GraphNode closest;
                if(min_ind == -1) {
                    closest = null;
                } else {
                    closest = (GraphNode)nodes.elementAt(min_ind);
                }
                // Control reaches the return in two cases: no candidate is left, or the
                // destination was just settled and its distance is final.
                if(closest != null) {
                    closest.visited = true;
                    if(!closest.equals(dest_ticker)) {
                        for(int i = 0; i < closest.neighbors.size(); i++) {
                            GraphNode neighbor = (GraphNode)closest.neighbors.elementAt(i);
                            // closest.distance is finite here, so adding a weight cannot overflow.
                            int new_dist = closest.distance + ((Integer)closest.weights.elementAt(i)).intValue();
                            if(new_dist < neighbor.distance) {
                                neighbor.distance = new_dist;
                                neighbor.previous = closest;
                            }
                        }
                        continue;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return passes;
        }
    }

    public static void rebuildGraph() {
        MapGrid grid = MapGrid.getInstance();
        BattleSlot[][] slots = grid.cells;
        PipeGrid pipe_grid = PipeGrid.getInstance();
        // All links are appended, so clearing every node first keeps repeated rebuilds from
        // stacking duplicate edges.
        pipe_grid.nodes.removeAllElements();
        for(int i = 0; i < 20; i++) {
            for(int j = 0; j < 30; j++) {
                slots[i][j].node.neighbors.removeAllElements();
                slots[i][j].node.weights.removeAllElements();
            }
        }
        GraphNode other_ticker = null;
        int dist_val = 0;
        int dest_row = 0;
        int dest_col = 0;

        for(int i = 0; i < 20; i++) {
            for(int j = 0; j < 30; j++) {
                int flag_verify = slots[i][j].node.flags;
                if(flag_verify != 0) {
                    // Link to the next flagged node to the right on the same row.
                    int k = j + 1;
                    while(k < 30 && (slots[i][k]).active) {
                        if(slots[i][k].node.flags != 0) {
                            other_ticker = slots[i][k].node;
                            slots[i][j].node.neighbors.addElement(other_ticker);
                            other_ticker.neighbors.addElement(slots[i][j].node);
                            // E.g. flagged cells at columns 3 and 7 with active cells between them
                            // get weight 40 in both directions. An inactive cell in between stops
                            // the scan with no link.
                            dist_val = (k - j) * cellCost;
                            slots[i][j].node.weights.addElement(new Integer(dist_val));
                            other_ticker.weights.addElement(new Integer(dist_val));
                            break;
                        } else {
                            k++;
                        }
                    }
                    // Link to the node on the row below reached through this connection.
                    if(BitFlags.isSet(flag_verify, 4) || BitFlags.isSet(flag_verify, 8) || BitFlags.isSet(flag_verify, 16)) {
                        // Each cell gets at most one downward link, checked in the order 4, 8, 16.
                        // Flag 4 goes straight down, while 8 and 16 go one column sideways
                        // according to flipped.
                        if(BitFlags.isSet(flag_verify, 4)) {
                            dist_val = flag4Cost;
                            dest_row = i + 1;
                            dest_col = j;
                        } else if(BitFlags.isSet(flag_verify, 8)) {
                            // flipped 0 gives j + 1 and flipped 1 gives j - 1.
                            dest_col = j + 1 - (slots[i][j].node.flipped) * 2;
                            dist_val = flag8Cost;
                            dest_row = i + 1;
                        } else if(BitFlags.isSet(flag_verify, 16)) {
                            dest_col = j + 1 - (slots[i][j].node.flipped) * 2;
                            dist_val = flag16Cost;
                            dest_row = i + 1;
                        }
                        slots[i][j].node.neighbors.addElement(slots[dest_row][dest_col].node);
                        slots[dest_row][dest_col].node.neighbors.addElement(slots[i][j].node);
                        slots[i][j].node.weights.addElement(new Integer(dist_val));
                        slots[dest_row][dest_col].node.weights.addElement(new Integer(dist_val));
                    }
                }
            }
        }
        // Link vertical runs of type-4 items in each column.
        for(int j = 0; j < 30; j++) {
            int i = 0;
            while(true) {
                // Skips cells that are not active kind-4 cells; otherwise i is either a run start
                // or 20.
                if(i < 20 && (!slots[i][j].active || slots[i][j].card == null || slots[i][j].card.kind != 4)) {
                    i++;
                } else {
                    if(i < 20) {
                        int start_row = i;
                        i++;

                        while(i < 20 && slots[i][j].active && slots[i][j].card != null && slots[i][j].card.kind == 4) {
                            i++;
                        }

                        // end_row is one past the run. E.g. rows 3 to 5 give end_row 6, downward
                        // links 3 to 4 and 4 to 5, then upward links 5 to 4 and 4 to 3, each
                        // costing columnCost.
                        int end_row = i;
                        for(int k = start_row; k < end_row - 1; k++) {
                            slots[k][j].node.neighbors.addElement(slots[k + 1][j].node);
                            slots[k][j].node.weights.addElement(new Integer(columnCost));
                        }

                        for(int k = end_row - 1; k >= start_row + 1; k--) {
                            slots[k][j].node.neighbors.addElement(slots[k - 1][j].node);
                            slots[k][j].node.weights.addElement(new Integer(columnCost));
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        Vector graph_nodes = PipeGrid.getInstance().nodes;
        // Only flagged cells enter the search, so run cells take part only once flagColumnRuns has
        // flagged them.
        for(int i = 0; i < 20; i++) {
            for(int j = 0; j < 30; j++) {
                // Nodes are added in row-major order, which is also the tie-break order in
                // runDijkstra's strict less-than scan.
                if(slots[i][j].node.flags != 0) {
                    graph_nodes.addElement(slots[i][j].node);
                }
            }
        }
    }

    /**
     * Only listed nodes are reset. previous is left as is and is overwritten whenever a shorter
     * distance is found.
     */
    private void resetNodes() {
        for(int i = 0; i < nodes.size(); i++) {
            GraphNode next_node = (GraphNode)nodes.elementAt(i);
            next_node.distance = Integer.MAX_VALUE;
            next_node.visited = false;
        }
    }

    public final Vector findPath(GraphNode curr_ticker, GraphNode dest_ticker) {
        // gameFlag is bumped once per call. pendingEvent receives the pass count and lastTimestamp
        // the search time in milliseconds.
        AppData.gameFlag++;
        Vector ticker_vec = new Vector();
        try {
            resetNodes();
            long start_load = System.currentTimeMillis();
            // Set after resetNodes so the start is not reset to MAX_VALUE. curr_ticker must be in
            // nodes for the scan ever to settle it.
            curr_ticker.distance = 0;
            AppData.pendingEvent = runDijkstra(dest_ticker);
            long stop_load = System.currentTimeMillis();
            AppData.lastTimestamp = stop_load - start_load;
            if(dest_ticker.distance == Integer.MAX_VALUE) {
                ticker_vec = null;
            } else {
                GraphNode next = dest_ticker;
                do {
                    // Entries are added destination first. When start equals destination, the list
                    // holds that one entry.
                    ticker_vec.addElement(new int[] {next.position[0], next.position[1], next.flags});
                    if(next.equals(curr_ticker)) {
                        break;
                    }
                    next = next.previous;
                } while(true);
            }
        } catch(Exception e) {
            // After an exception, the vector built so far is returned.
            e.printStackTrace();
        }
        return ticker_vec;
    }
}
