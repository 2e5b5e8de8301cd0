/*
 * Manages a fixed pool of 300 Human units on the map grid: it spawns them from area queues and
 * waves, picks a target cell for each, routes them there, and updates, saves and draws them.
 * Target choice runs in a set order. assignAction picks a mode, collectCandidates gathers eligible
 * cells into the shared candidateTiles buffer (scored and sorted by selectTargets, or shuffled),
 * and findTilePath tries that buffer against the PipeGrid graph until a path is found. Units 0 to
 * 3 are slot units that deployCard and update (re)spawn; they are always saved, and the counting
 * and lookup methods skip them. Drawing has two phases: units are queued with a depth, sortQueue
 * orders the queue, and renderUnits draws and empties it.
 */
package app.map;

import app.hotel.AppData;
import battle.AreaData;
import battle.BattleSlot;
import battle.ItemInfo;
import battle.ShopState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.Painter;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;

public final class UnitManager
{

    /**
     * All 300 units are built here with ids equal to their array index, so later code indexes
     * units by id and never allocates one. The draw queue has room for one [unitId, depth] row per
     * unit.
     */
    public UnitManager() 
    {
        kindLeft = 0;
        kindCenter = 1;
        kindRight = 2;
        drawQueue = new int[300][2];
        swapBuffer = new int[2];
        targets = new Vector();
        priorityTargets = new Vector();
        units = new Human[300];
        for(int i = 0; i < units.length; i++)
            units[i] = new Human(i);

        appData = AppData.getInstance();
        shopState = ShopState.getInstance();
    }

    /**
     * Fills candidateTiles with cells the unit may target and returns how many leading entries are
     * valid; zero means no target. Only a card's anchor cell is taken, meaning the cell whose
     * slotCols[0]/slotRows[0] point back to itself, so a card covering several cells counts once.
     * Modes 0, 1 and 3 order candidates by randomized score through selectTargets, while mode 2
     * shuffles them.
     */
    private int collectCandidates(int mode, Human activeUnit)
    {
        if(targets.size() > 0)
            targets.removeAllElements();
        BattleSlot matrix[][] = MapGrid.getInstance().cells;
        // Rows 0..19 cover the whole grid height; this is the default range for units without a
        // class-2 band.
        int rowFirst = 0;
        int rowLast = 19;
        if(mode == 0 || mode == 3)
        {
            // Class-2 units search only their own band from rowBands, indexed by humanId; rowBands
            // has four rows, so humanId must be 0..3 here.
            if(activeUnit.charClass.classId == 2)
            {
                rowFirst = rowBands[activeUnit.humanId][0];
                rowLast = rowBands[activeUnit.humanId][1];
            }
            for(int i = rowFirst; i <= rowLast; i++)
            {
                for(int x = 0; x < 30; x++)
                {
                    BattleSlot cell = matrix[i][x];
                    // A cell is eligible when it is active, hidden and mirrored, and holds a
                    // kind-0 card whose countdown has run out.
                    if(cell.active && cell.isHidden && cell.card != null && cell.card.kind == 0 && cell.mirrored && cell.countdown <= 0)
                    {
                        int sc = cell.slotCols[0];
                        int sr = cell.slotRows[0];
                        if(sc == x && sr == i)
                            targets.addElement(cell);
                    }
                }

            }

            // Mode 3 collects like mode 0 but is scored as mode 1, so selectTargets penalizes rows
            // away from the unit.
            if(mode == 3)
                mode = 1;
        } else
        if(mode == 1)
        {
            if(activeUnit.charClass.classId == 2)
            {
                rowFirst = rowBands[activeUnit.humanId][0];
                rowLast = rowBands[activeUnit.humanId][1];
            } else
            {
                // Non-class-2 units search from row 5 to their own row inclusive; for example, a
                // unit on row 8 scans rows 5..8 and one on row 3 scans rows 3..5.
                if(activeUnit.tile[1] >= 5)
                {
                    rowFirst = 5;
                    rowLast = activeUnit.tile[1];
                } else
                {
                    rowFirst = activeUnit.tile[1];
                    rowLast = 5;
                }
            }
            for(int i = rowFirst; i <= rowLast; i++)
            {
                for(int x = 0; x < 30; x++)
                {
                    BattleSlot cell = matrix[i][x];
                    if(cell.active && cell.isHidden && cell.card != null && cell.card.kind == 0 && cell.mirrored && cell.countdown <= 0)
                    {
                        int sc = cell.slotCols[0];
                        int sr = cell.slotRows[0];
                        // On the unit's own row, cards whose anchor column bit is set in
                        // visitedColumns are skipped; assignAction sets that bit for each target
                        // taken, so the unit does not pick the same card again while it stays on
                        // that row. Columns stop at 29, so the mask fits in an int.
                        if(sc == x && sr == i &&(activeUnit.tile[1] != i || !BitFlags.isSet(activeUnit.visitedColumns, 1 << sc)))
                            targets.addElement(cell);
                    }
                }

            }

        } else
        if(mode == 2)
        {
            // Mode 2 looks only at row 5 and takes category-5 cards anchored there; unlike the
            // other modes it does not check active, hidden, mirrored or countdown.
            for(int x = 0; x < 30; x++)
            {
                BattleSlot cell = matrix[5][x];
                if(cell.card == null || cell.card.category != 5)
                    continue;
                int sc = cell.slotCols[0];
                int sr = cell.slotRows[0];
                if(sc == x && sr == 5)
                    targets.addElement(cell);
            }

        }
        int count;
        // With no candidates, a class-2 unit clears its visited columns, so its next search may
        // use every column of its band again.
        if(targets.size() == 0)
        {
            if(activeUnit.charClass.classId == 2)
                activeUnit.visitedColumns = 0;
            count = 0;
        } else
        {
            if(mode != 2)
            {
                if(priorityTargets.size() > 0)
                    priorityTargets.removeAllElements();
                // Because of the break, only the first candidate whose stall has a running delay
                // timer becomes a priority target.
                for(int i = 0; i < targets.size(); i++)
                {
                    BattleSlot cell = (BattleSlot)targets.elementAt(i);
                    if(cell.stall != null && cell.stall.delayTimer > 0)
                    {
                        priorityTargets.addElement(cell);
                        break;
                    }
                }

                // When the roll lands below altTargetChance (40), that single priority target is
                // scored alone and the returned count is 1; otherwise every candidate competes.
                if(priorityTargets.size() > 0 && MathUtil.randomBelow(100) < altTargetChance)
                    count = selectTargets(priorityTargets, mode, activeUnit);
                else
                    count = selectTargets(targets, mode, activeUnit);
                return count;
            }
            // Mode 2: candidates in random order
            Vector data = targets;
            count = data.size();
            // candidateTiles grows to fit but never shrinks; slots past count are nulled so stale
            // cells from an earlier search are not read.
            if(candidateTiles.length < count)
                candidateTiles = new BattleSlot[count];
            for(int i = 0; i < count; i++)
                candidateTiles[i] = (BattleSlot)data.elementAt(i);

            for(int i = count; i < candidateTiles.length; i++)
                candidateTiles[i] = null;

            // Each pass moves a random remaining element out of targets into the next slot. The
            // result is a shuffle that overwrites the copy above and leaves targets empty.
            for(int i = 0; i < count && data.size() > 0; i++)
            {
                int index = MathUtil.randomBelow(data.size());
                candidateTiles[i] = (BattleSlot)data.elementAt(index);
                data.removeElementAt(index);
            }

        }
        return count;
    }

    /**
     * Copies the candidates into candidateTiles, gives each a randomized score, sorts them best
     * first, and clears the passed vector; the returned count equals the vector's size on entry.
     * The score starts from the stall's capped price passed through MathUtil.scaleToSpeed, then
     * distance, favored type and favored kind adjust it.
     */
    private int selectTargets(Vector vector, int mode, Human activeUnit)
    {
        int count = vector.size();
        if(candidateTiles.length < count)
            candidateTiles = new BattleSlot[count];
        for(int i = 0; i < count; i++)
            candidateTiles[i] = (BattleSlot)vector.elementAt(i);

        for(int i = count; i < candidateTiles.length; i++)
            candidateTiles[i] = null;

        for(int i = 0; i < count; i++)
        {
            BattleSlot cell = candidateTiles[i];
            int base = cell.stall.getCappedPrice();
            int score = MathUtil.scaleToSpeed(base);
            int activeRow = activeUnit.tile[1];
            // In mode 1, a card on another row keeps 75% of its score one row away, 40% two rows
            // away and 20% further off; for example, 200 two rows away becomes 80.
            if(mode == 1 && cell.rowIndex != activeRow)
                if(activeRow - cell.rowIndex == 1 || cell.rowIndex - activeRow == 1)
                    score = score * 75 / 100;
                else
                if(activeRow - cell.rowIndex == 2 || cell.rowIndex - activeRow == 2)
                    score = score * 40 / 100;
                else
                    score = score * 20 / 100;
            // Every favoredTypes entry equal to the card's typeId multiplies the score by 5, so a
            // type listed twice gives a factor of 25.
            for(int f = 0; f < activeUnit.charClass.favoredTypes.length; f++)
                if(cell.card == null || activeUnit.charClass.favoredTypes[f] == cell.card.typeId)
                    score *= 5;

            // A card whose kind matches favoredKinds[f] is scaled by distanceScales[f], which is
            // 5, 4 or 3 for the first three entries; every matching entry applies.
            for(int f = 0; f < activeUnit.charClass.favoredKinds.length; f++)
                if(cell.card.kind == activeUnit.charClass.favoredKinds[f])
                    score = (int)((float)score * distanceScales[f]);

            // Randomized score, negated so that the ascending sort puts the best first
            cell.sortScore = score;
            // Taking a random value below the score makes the order weighted rather than fixed: a
            // card scored 100 usually beats one scored 10, but not always. A score of zero or
            // below is kept as is before negation.
            if(cell.sortScore > 0)
                cell.sortScore = MathUtil.randomBelow(cell.sortScore);
            cell.sortScore *= -1;
        }

        // count - 1 is the inclusive upper bound; count is at least 1 here because both callers
        // pass a nonempty vector.
        sortTilesByScore(candidateTiles, 0, count - 1);
        vector.removeAllElements();
        return count;
    }

    /**
     * Gives a unit taken from an area queue its first target in mode 0. A null unit, or one with
     * no reachable target, stays unspawned and nothing is counted. On success it marks the unit
     * alive, records the spawn on its class and on the shop counters, and during frenzy pays one
     * coin for each unit not of class 2.
     */
    private void deployUnit(Human human)
    {
        if(human != null && assignAction(human, 0))
        {
            MapGrid.getInstance().cells[human.tile[1]][human.tile[0]].secondaryAnimator.trigger();
            human.alive = 1;
            human.charClass.spawnCount++;
            human.charClass.spawned = true;
            human.playerIndex = -1;
            ShopState.getInstance().dayCounter++;
            ShopState.getInstance().countArrival();
            ShopState.getInstance().counters[appData.saveData.values[2]]++;
            if(ShopState.frenzyFlag == 1 && human.charClass.classId != 2)
            {
                ShopState.getInstance().addCoins(1);
                human.flash(1);
            }
        }
    }

    // Quicksort by sortScore, ascending
    private void sortTilesByScore(BattleSlot slotsArray[], int leftBound, int rightBound)
    {
        int left = leftBound;
        int right = rightBound;
        int i;
        for(; left != right; left = i)
        {
            // Finds the first element after left whose score differs from slotsArray[left]. If the
            // whole range is equal, it is already sorted and the method returns; this also ends
            // ranges of one element.
            for(i = left + 1; i <= right && slotsArray[left].sortScore == slotsArray[i].sortScore; i++);
            int pivotIndex;
            if(i > right)
                pivotIndex = -1;
            else
            if(slotsArray[left].sortScore >= slotsArray[i].sortScore)
                pivotIndex = left;
            else
                pivotIndex = i;
            if(pivotIndex == -1)
                return;

            int j = right;
            int pivot = slotsArray[pivotIndex].sortScore;
            // After this loop, elements below the pivot lie before i and the rest lie from i
            // onward.
            for(i = left; i <= j; i++, j--)
            {
                for(; i <= right && slotsArray[i].sortScore < pivot; i++);
                for(; j >= left && slotsArray[j].sortScore >= pivot; j--);
                if(i > j)
                    break;
                BattleSlot temp = slotsArray[i];
                slotsArray[i] = slotsArray[j];
                slotsArray[j] = temp;
            }

            // Recursion sorts the left part; the outer loop then continues with left = i for the
            // right part instead of making a second recursive call.
            sortTilesByScore(slotsArray, left, i - 1);
        }

    }

    /**
     * Returns true only for two cells on the same row. Row 5 always counts as clear, and so does
     * the same column. Otherwise every cell stepped onto from x1 toward x2 (x1 excluded, x2
     * included) must be active and inside 0..29; for example, (3,8) to (6,8) checks columns 4, 5
     * and 6.
     */
    private static boolean isPathClear(int x1, int y1, int x2, int y2)
    {
        if(y1 != y2)
            return false;
        if(y1 == 5)
            return true;
        if(x1 == x2)
            return true;
        int offset = x1 <= x2 ? 1 : -1;
        int x = x1;
        BattleSlot matrix[][] = MapGrid.getInstance().cells;
        do
        {
            x += offset;
            if(x < 0 || x > 29)
                return false;
            if(!matrix[y1][x].active)
                return false;
        } while(x != x2);
        return true;
    }

    /**
     * Tries targets in the given order, best first after sorting, and returns the first path
     * PipeGrid finds, or null. Start and end nodes are in the shared node list only around each
     * findPath call. sameRowPicks counts consecutive picks on the unit's own row and resets when a
     * target on another row is chosen.
     */
    private static Vector findTilePath(int startX, int startY, BattleSlot targets[], int count, Human human)
    {
        Vector path = null;
        Vector entryPoints = collectLineTiles(startX, startY);
        Vector network = PipeGrid.getInstance().nodes;
        // With no graph nodes on the unit's own line, only targets on the start row are tried,
        // each linked straight to the start node.
        if(entryPoints.size() == 0)
        {
            GraphNode startNode = new GraphNode(startX, startY);
            for(int i = 0; i < count; i++)
            {
                BattleSlot slot = targets[i];
                if(slot.rowIndex != startY)
                    continue;
                GraphNode end = new GraphNode(slot.colIndex, slot.rowIndex);
                end.neighbors.addElement(startNode);
                // Edge weights come from MapGrid.distance over the two nodes' position[0] values,
                // and the same weight is stored on both ends.
                end.weights.addElement(new Integer(MapGrid.distance(end.position[0], startNode.position[0])));
                startNode.neighbors.addElement(end);
                startNode.weights.addElement(new Integer(MapGrid.distance(end.position[0], startNode.position[0])));
                network.addElement(startNode);
                network.addElement(end);
                path = PipeGrid.getInstance().findPath(startNode, end);
                network.removeElement(startNode);
                network.removeElement(end);
                if(path != null)
                {
                    if(human.tile[1] == slot.rowIndex)
                        human.sameRowPicks++;
                    else
                        human.sameRowPicks = 0;
                    break;
                }
            }

        } else
        {
            // The start node is linked both ways to every graph node on its line, which gives the
            // search its way into the graph.
            GraphNode start = new GraphNode(startX, startY);
            for(int i = 0; i < entryPoints.size(); i++)
            {
                GraphNode n = (GraphNode)entryPoints.elementAt(i);
                start.neighbors.addElement(n);
                start.weights.addElement(new Integer(MapGrid.distance(start.position[0], n.position[0])));
                n.neighbors.addElement(start);
                n.weights.addElement(new Integer(MapGrid.distance(start.position[0], n.position[0])));
            }

            // The same start node serves every target, so its links from the entry nodes stay
            // while later targets are tried and are removed once a path is found, or after the
            // last target.
            for(int i = 0; i < count; i++)
            {
                BattleSlot slot = targets[i];
                // A target on the start row with an unbroken run of active cells, or any pair on
                // row 5, gets a direct start-to-end edge, so the path may bypass the graph.
                if(isPathClear(startX, startY, slot.colIndex, slot.rowIndex))
                {
                    GraphNode end = new GraphNode(slot.colIndex, slot.rowIndex);
                    end.neighbors.addElement(start);
                    end.weights.addElement(new Integer(MapGrid.distance(end.position[0], start.position[0])));
                    start.neighbors.addElement(end);
                    start.weights.addElement(new Integer(MapGrid.distance(end.position[0], start.position[0])));
                    network.addElement(start);
                    network.addElement(end);
                    path = PipeGrid.getInstance().findPath(start, end);
                    network.removeElement(start);
                    network.removeElement(end);
                    if(path != null)
                    {
                        for(int j = 0; j < entryPoints.size(); j++)
                        {
                            GraphNode e = (GraphNode)entryPoints.elementAt(j);
                            int index = e.neighbors.indexOf(start);
                            if(index != -1)
                            {
                                e.neighbors.removeElementAt(index);
                                e.weights.removeElementAt(index);
                            }
                        }

                        if(human.tile[1] == slot.rowIndex)
                            human.sameRowPicks++;
                        else
                            human.sameRowPicks = 0;
                        break;
                    }
                } else
                {
                    // Targets not reachable along the row join the graph through the graph nodes
                    // on their own line; targets with none are skipped.
                    Vector exits = collectLineTiles(slot.colIndex, slot.rowIndex);
                    if(exits.size() != 0)
                    {
                        GraphNode end = new GraphNode(slot.colIndex, slot.rowIndex);
                        for(int j = 0; j < exits.size(); j++)
                        {
                            GraphNode n = (GraphNode)exits.elementAt(j);
                            end.neighbors.addElement(n);
                            end.weights.addElement(new Integer(MapGrid.distance(end.position[0], n.position[0])));
                            n.neighbors.addElement(end);
                            n.weights.addElement(new Integer(MapGrid.distance(end.position[0], n.position[0])));
                        }

                        // Here the end's links on the exit nodes and both network entries are
                        // undone after findPath whether it succeeded or not, so the shared graph
                        // is left as it was.
                        network.addElement(start);
                        network.addElement(end);
                        path = PipeGrid.getInstance().findPath(start, end);
                        if(path != null)
                        {
                            for(int j = 0; j < entryPoints.size(); j++)
                            {
                                GraphNode e = (GraphNode)entryPoints.elementAt(j);
                                int index = e.neighbors.indexOf(start);
                                if(index != -1)
                                {
                                    e.neighbors.removeElementAt(index);
                                    e.weights.removeElementAt(index);
                                }
                            }

                        }
                        for(int j = 0; j < exits.size(); j++)
                        {
                            GraphNode e = (GraphNode)exits.elementAt(j);
                            int index = e.neighbors.indexOf(end);
                            if(index != -1)
                            {
                                e.neighbors.removeElementAt(index);
                                e.weights.removeElementAt(index);
                            }
                        }

                        network.removeElement(start);
                        network.removeElement(end);
                        if(path != null)
                        {
                            if(human.tile[1] == slot.rowIndex)
                                human.sameRowPicks++;
                            else
                                human.sameRowPicks = 0;
                            break;
                        }
                    }
                }
            }

            // No target produced a path, so the start's links are still on every entry node and
            // are removed here.
            if(path == null)
            {
                for(int j = 0; j < entryPoints.size(); j++)
                {
                    GraphNode e = (GraphNode)entryPoints.elementAt(j);
                    int index = e.neighbors.indexOf(start);
                    e.neighbors.removeElementAt(index);
                    e.weights.removeElementAt(index);
                }
            }
        }
        return path;
    }

    /**
     * Creates the single shared instance on first call and returns the same one afterward.
     */
    public static UnitManager getInstance()
    {
        if(instance == null)
            instance = new UnitManager();
        return instance;
    }

    /**
     * Picks a target and path for the unit and queues its moves; it returns false before queuing
     * anything when no candidate or no path exists. Mode 0 also queues a place step, mode 1
     * targets cards within the row range, mode 2 targets category-5 cards on row 5, and mode 3
     * collects like mode 0 but finishes like mode 1. On success, homeTile holds the chosen cell.
     */
    public final boolean assignAction(Human activeUnit, int mode)
    {
        // For units not of class 2, mode 1 is kept only when roll is 1; otherwise it switches to
        // mode 2. On row 5 the chance is 15 in 100, on a cell holding a kind-5 card it is certain,
        // and elsewhere it is levelOdds[classId] plus the mood penalty.
        if(mode == 1 && activeUnit.charClass.classId != 2)
        {
            int roll = 0;
            if(activeUnit.tile[1] == 5)
                roll = MathUtil.randomBelow(100) >= 15 ? 0 : 1;
            else
            if(MapGrid.getInstance().cells[activeUnit.tile[1]][activeUnit.tile[0]].card != null && MapGrid.getInstance().cells[activeUnit.tile[1]][activeUnit.tile[0]].card.kind == 5)
            {
                roll = 1;
            } else
            {
                int basePenalty = 0;
                // Mood below 40 (mood/20 under 2, for non-negative mood) lowers the odds by 10, so
                // a class-0 unit keeps mode 1 at 65 in 100 instead of 75.
                if(shopState.mood / 20 < 2)
                    basePenalty = -10;
                roll = MathUtil.randomBelow(100) >= basePenalty + levelOdds[activeUnit.charClass.classId] ? 0 : 1;
            }
            if(roll == 0)
                mode = 2;
        }
        int count = 0;
        if(mode == 0)
        {
            count = collectCandidates(mode, activeUnit);
            if(count == 0)
                return false;
            activeUnit.path = findTilePath(activeUnit.tile[0], activeUnit.tile[1], candidateTiles, count, activeUnit);
        } else
        if(mode == 1)
        {
            count = collectCandidates(mode, activeUnit);
            if(count == 0)
            {
                // Class-2 units never fall back; they simply get no target this time.
                if(activeUnit.charClass.classId == 2)
                    return false;
                // nothing found in range, fall back to mode 2
                mode = 2;
            }
            // When the fallback has changed mode to 2, the mode-2 block below runs in this same
            // call.
            if(count != 0)
                activeUnit.path = findTilePath(activeUnit.tile[0], activeUnit.tile[1], candidateTiles, count, activeUnit);
        }
        if(mode == 2)
        {
            count = collectCandidates(mode, activeUnit);
            if(count == 0)
                return false;
            activeUnit.path = findTilePath(activeUnit.tile[0], activeUnit.tile[1], candidateTiles, count, activeUnit);
        } else
        if(mode == 3)
        {
            count = collectCandidates(mode, activeUnit);
            if(count == 0)
                return false;
            activeUnit.path = findTilePath(activeUnit.tile[0], activeUnit.tile[1], candidateTiles, count, activeUnit);
            // Mode 3 continues as mode 1, so the mode-1 queuing below applies to it.
            mode = 1;
        }
        if(activeUnit.path == null)
            return false;
        if(mode == 0)
        {
            activeUnit.queuePlace(activeUnit.tile[0], activeUnit.tile[1]);
            activeUnit.queueWalk(activeUnit.tile[0], activeUnit.tile[1]);
            // The path's first element is read as {column, row}, matching how cells is indexed as
            // [row][column] below.
            int coords[] = (int[])activeUnit.path.elementAt(0);
            activeUnit.homeTile[0] = coords[0];
            activeUnit.homeTile[1] = coords[1];
        } else
        if(mode == 1)
        {
            activeUnit.queueWalk(activeUnit.tile[0], activeUnit.tile[1]);
            int coords[] = (int[])activeUnit.path.elementAt(0);
            activeUnit.homeTile[0] = coords[0];
            activeUnit.homeTile[1] = coords[1];
            if(bonusMode == 1)
                activeUnit.stateFlags = BitFlags.set(activeUnit.stateFlags, 1);
            activeUnit.stateFlags = BitFlags.set(activeUnit.stateFlags, 2);
        } else
        if(mode == 2)
        {
            activeUnit.queueWalk(activeUnit.tile[0], activeUnit.tile[1]);
            int coords[] = (int[])activeUnit.path.elementAt(0);
            activeUnit.homeTile[0] = coords[0];
            activeUnit.homeTile[1] = coords[1];
            activeUnit.queueMoveTo(coords[0], coords[1]);
            // Mode 2 sets flag 1 and clears flag 2, the reverse of mode 1, which always sets flag
            // 2.
            activeUnit.stateFlags = BitFlags.set(activeUnit.stateFlags, 1);
            activeUnit.stateFlags = BitFlags.clear(activeUnit.stateFlags, 2);
        }
        // Records the type of the card at the chosen cell for later use by the unit.
        activeUnit.homeCardType = MapGrid.getInstance().cells[activeUnit.homeTile[1]][activeUnit.homeTile[0]].card.typeId;
        // Moving to another row starts a fresh column record. The step below resolves the card's
        // anchor through slotRows[0]/slotCols[0], so the anchor column is marked even if homeTile
        // is another cell of the card; anchor column 7, for example, sets bit 128.
        if(activeUnit.homeTile[1] != activeUnit.tile[1])
            activeUnit.visitedColumns = 0;
        BattleSlot cell = MapGrid.getInstance().cells[activeUnit.homeTile[1]][activeUnit.homeTile[0]];
        cell = MapGrid.getInstance().cells[cell.slotRows[0]][cell.slotCols[0]];
        activeUnit.visitedColumns = BitFlags.set(activeUnit.visitedColumns, 1 << cell.colIndex);
        return true;
    }

    /**
     * Returns the nonzero graph nodes along the run of active cells around originX on row
     * originY, scanning outward by the x steps of neighborOffsets[2] and [3]; row 5 uses MapGrid's
     * ground range instead. originX is clamped to 0..29; originY is not.
     */
    private static Vector collectLineTiles(int originX, int originY)
    {
        if(originX > 29)
            originX = 29;
        else
        if(originX < 0)
            originX = 0;
        int edgeX = originX;
        int leftBound = originX;
        Vector tiles = new Vector();
        BattleSlot matrix[][] = MapGrid.getInstance().cells;
        int scan = originX;
        // Walks from originX in one direction while cells stay active and in range; edgeX ends on
        // the last active cell, or stays at originX when the first neighbor is blocked.
        do
        {
            scan += MathUtil.neighborOffsets[2][0];
            if(scan < 0 || scan > 29)
                break;
            if(!matrix[originY][scan].active)
                break;
            edgeX = scan;
        } while(true);
        leftBound = edgeX;
        edgeX = originX;
        int rightBound = originX;
        scan = originX;
        do
        {
            scan += MathUtil.neighborOffsets[3][0];
            if(scan < 0 || scan > 29)
                break;
            if(!matrix[originY][scan].active)
                break;
            edgeX = scan;
        } while(true);
        rightBound = edgeX;
        // Row 5 discards the scanned run and uses entries 2 and 3 of MapGrid's ground range as
        // bounds.
        if(originY == 5)
        {
            int bounds[] = MapGrid.getInstance().getGroundRange();
            leftBound = bounds[2];
            rightBound = bounds[3];
        }
        // Only nodes with nonzero flags are returned. The origin cell lies inside the range even
        // when it is inactive, so its node is returned whenever it is flagged.
        for(int x = leftBound; x <= rightBound; x++)
            if(matrix[originY][x].node.flags != 0)
                tiles.addElement(matrix[originY][x].node);

        return tiles;
    }

    /**
     * Returns, in row-major order, every active cell holding a category-5 card across all 20 rows
     * and 30 columns. Unlike collectCandidates, it does not filter to anchor cells.
     */
    public static Vector collectSpecialTiles()
    {
        Vector tiles = new Vector();
        BattleSlot matrix[][] = MapGrid.getInstance().cells;
        for(int i = 0; i < 20; i++)
            for(int x = 0; x < 30; x++)
            {
                BattleSlot cell = matrix[i][x];
                if(cell.active && cell.card != null && cell.card.category == 5)
                    tiles.addElement(matrix[i][x]);
            }

        return tiles;
    }

    /**
     * Releases up to maxSpawnPerTurn runners from area 2. Each starts one cell left of the anchor
     * at height 108, with x spread uniformly up to stepX*zone/100 either way; e.g. stepX 16 and
     * zone 25 give plus or minus 4. Holds rise from 1 toward firstLaneLength in spawn order, so runners
     * set off one after another. Stops early when the area has no slot left.
     */
    public final void spawnLeftWave(int anchorX, int anchorY)
    {
        AreaData area = appData.areas[2];
        int available = area.countFree();
        if(available > maxSpawnPerTurn)
            available = maxSpawnPerTurn;
        int zone = LaneTrack.firstLaneGap;
        for(int i = 0; i < available; i++)
        {
            Human runner = area.takeSlot();
            if(runner == null)
                return;
            // leftPos is a scratch vector reused by every call; its result is copied into the
            // runner's own position before being adjusted.
            runner.pos.copyFrom(MapGrid.getInstance().cellToWorld(anchorX - 1, anchorY, leftPos));
            runner.pos.z = 108F;
            runner.pos.x += MathUtil.interpolateFloat(MathUtil.randomBelow(101), 0.0F, 100F, (-MapCamera.stepX * (float)zone) / 100F, (MapCamera.stepX * (float)zone) / 100F, true);
            // The tile is recomputed after the jitter because the random offset can move the
            // runner into a neighboring cell.
            runner.tile = MapGrid.getInstance().worldToCell(runner.pos, runner.tile);
            runner.queueHold(MathUtil.interpolateInt(i, 0, available, 1, LaneTrack.firstLaneLength, true));
            runner.onScreen = false;
            // A runner for which assignAction fails is neither marked alive nor counted in the
            // spawn tallies.
            if(assignAction(runner, 3))
            {
                runner.alive = 1;
                runner.charClass.spawnCount++;
                runner.charClass.spawned = true;
                runner.playerIndex = -1;
                ShopState.getInstance().dayCounter++;
                ShopState.getInstance().countArrival();
                ShopState.getInstance().counters[appData.saveData.values[2]]++;
            }
        }

    }

    /**
     * Right-hand counterpart of spawnLeftWave: it uses area 0, at most maxRightSpawn (5) runners,
     * a start one cell right of the anchor, rightPos as scratch, and the second lane's gap and
     * length.
     */
    public final void spawnRightWave(int anchorX, int anchorY)
    {
        AreaData area = appData.areas[0];
        int available = area.countFree();
        if(available > maxRightSpawn)
            available = maxRightSpawn;
        int zone = LaneTrack.secondLaneGap;
        for(int i = 0; i < available; i++)
        {
            Human runner = area.takeSlot();
            if(runner == null)
                return;
            runner.pos.copyFrom(MapGrid.getInstance().cellToWorld(anchorX + 1, anchorY, rightPos));
            runner.pos.z = 108F;
            // Unlike the other waves, the jitter is centered half a step right of the cell origin;
            // stepX 16 with gap 25 gives 8 plus or minus 4, so 4..12.
            runner.pos.x += MathUtil.interpolateFloat(MathUtil.randomBelow(101), 0.0F, 100F,(MapCamera.stepX / 2.0F) - ((MapCamera.stepX * (float)zone) / 100F)
                                                      ,(MapCamera.stepX / 2.0F) + ((MapCamera.stepX * (float)zone) / 100F), true);
            runner.tile = MapGrid.getInstance().worldToCell(runner.pos, runner.tile);
            runner.queueHold(MathUtil.interpolateInt(i, 0, available, 1, LaneTrack.secondLaneLength, true));
            runner.onScreen = false;
            if(assignAction(runner, 3))
            {
                runner.alive = 1;
                runner.charClass.spawnCount++;
                runner.charClass.spawned = true;
                runner.playerIndex = -1;
                ShopState.getInstance().dayCounter++;
                ShopState.getInstance().countArrival();
                ShopState.getInstance().counters[appData.saveData.values[2]]++;
            }
        }

    }

    /**
     * Same pattern as the other waves: it uses area 3, at most maxBackSpawn (15) runners, a start
     * one cell right of the anchor, jitter centered on zero, and the item lane's gap and length.
     */
    public final void spawnBackWave(int anchorX, int anchorY)
    {
        AreaData area = appData.areas[3];
        int available = area.countFree();
        if(available > maxBackSpawn)
            available = maxBackSpawn;
        int zone = LaneTrack.itemLaneGap;
        for(int i = 0; i < available; i++)
        {
            Human runner = area.takeSlot();
            if(runner == null)
                return;
            runner.pos.copyFrom(MapGrid.getInstance().cellToWorld(anchorX + 1, anchorY, backPos));
            runner.pos.z = 108F;
            runner.pos.x += MathUtil.interpolateFloat(MathUtil.randomBelow(101), 0.0F, 100F, (-MapCamera.stepX * (float)zone) / 100F, (MapCamera.stepX * (float)zone) / 100F, true);
            runner.tile = MapGrid.getInstance().worldToCell(runner.pos, runner.tile);
            runner.queueHold(MathUtil.interpolateInt(i, 0, available, 1, LaneTrack.itemLaneLength, true));
            runner.onScreen = false;
            if(assignAction(runner, 3))
            {
                runner.alive = 1;
                runner.charClass.spawnCount++;
                runner.charClass.spawned = true;
                runner.playerIndex = -1;
                ShopState.getInstance().dayCounter++;
                ShopState.getInstance().countArrival();
                ShopState.getInstance().counters[appData.saveData.values[2]]++;
            }
        }

    }

    /**
     * Binds slot unit slotIndex to a card's type. The type goes into slotLevels, which update
     * checks to respawn the slot, and the unit is reset to use npcs[0] with playerIndex set to the
     * type. It is placed with mode 0 and becomes alive only if a path is found; update's check
     * every 100 ticks retries slot units 0..3 that are still not alive.
     */
    public final void deployCard(int slotIndex, ItemInfo info)
    {
        shopState.slotLevels[slotIndex] = info.typeId;
        units[slotIndex].respawn();
        units[slotIndex].charClass = appData.npcs[0];
        units[slotIndex].playerIndex = info.typeId;
        // classId is written on the npcs[0] object the unit now references, not on a per-unit
        // copy.
        units[slotIndex].charClass.classId = 2;
        if(assignAction(units[slotIndex], 0))
        {
            MapGrid.getInstance().cells[units[slotIndex].tile[1]][units[slotIndex].tile[0]].secondaryAnimator.trigger();
            units[slotIndex].alive = 1;
        }
    }

    /**
     * Reads in the same order saveState writes: for each unit an int alive flag, then the unit
     * body only for alive units and for slot units 0..3. A change to either side must be matched
     * in the other, or every later unit reads misaligned data.
     */
    public final void loadState(InputStream input)
    {
        for(int i = 0; i < 300; i++)
        {
            units[i].alive = StreamUtil.readInt(input);
            if(units[i].alive == 1 || i < 4)
                units[i].load(input);
        }

    }

    public final void saveState(OutputStream output)
        throws IOException
    {
        for(int i = 0; i < 300; i++)
        {
            // Slot units 0..3 are written even when not alive, so their data survives while they
            // wait to respawn.
            StreamUtil.writeInt(output, units[i].alive);
            if(units[i].alive == 1 || i < 4)
                units[i].save(output);
        }

    }

    /**
     * Draws queued units in queue order, so sortQueue must run first to get depth order. Emptying
     * the queue afterward means units must be queued again before every draw.
     */
    public final void renderUnits(Painter painter)
    {
        for(int i = 0; i < queuedCount; i++)
        {
            int id = drawQueue[i][0];
            units[id].drawQueued(painter);
        }

        queuedCount = 0;
    }

    public final void update()
    {
        // tickCounter wraps at 1000, and the slot check below runs when it is a multiple of 100,
        // which is once every 100 calls.
        tickCounter = (tickCounter + 1) % 1000;
        for(int i = 0; i < 300; i++)
            if(units[i].alive == 1)
                units[i].update();

        // Area spawning pauses in late time. During frenzy only areas whose mode is not 1 spawn,
        // via takeOwned; otherwise each area offers takeNext once per call. deployUnit ignores a
        // null result.
        if(!ShopState.getInstance().isLateTime())
            if(ShopState.frenzyFlag == 1)
            {
                for(int i = 0; i < appData.areas.length; i++)
                    if(appData.areas[i].mode != 1)
                        deployUnit(appData.areas[i].takeOwned());

            } else
            {
                for(int i = 0; i < appData.areas.length; i++)
                    deployUnit(appData.areas[i].takeNext());

            }
        if(tickCounter % 100 == 0)
        {
            // Slot units with a bound type (slotLevels not -1) that are not alive are reset and
            // placed again in mode 0.
            for(int i = 0; i < 4; i++)
                if(shopState.slotLevels[i] != -1 && units[i].alive == 0)
                {
                    units[i].respawn();
                    if(assignAction(units[i], 0))
                    {
                        MapGrid.getInstance().cells[units[i].tile[1]][units[i].tile[0]].secondaryAnimator.trigger();
                        units[i].alive = 1;
                    }
                }

        }
    }

    /**
     * Forwards touch handling to each alive unit in id order.
     */
    public final void tickUnits()
    {
        for(int i = 0; i < 300; i++)
            if(units[i].alive == 1)
                units[i].handleTouch();

    }

    /**
     * Asks each alive unit to queue itself; renderUnits draws whatever has been queued.
     */
    public final void drawUnits()
    {
        for(int i = 0; i < 300; i++)
            if(units[i].alive == 1)
                units[i].queueForDraw();

    }

    /**
     * Adds a [unitId, depth] row; once 300 rows are queued, further calls are dropped without
     * notice.
     */
    public final void queueDraw(int unitId, int depth)
    {
        if(queuedCount < 300)
        {
            drawQueue[queuedCount][0] = unitId;
            drawQueue[queuedCount][1] = depth;
            queuedCount++;
        }
    }

    /**
     * Counts alive units among ids 4..299, leaving the four slot units out.
     */
    public final int countActiveUnits()
    {
        int activeUnitCount = 0;
        for(int i = 4; i < 300; i++)
            if(units[i].alive == 1)
                activeUnitCount++;

        return activeUnitCount;
    }

    /**
     * Returns the first unit from id 4 whose alive value is not 1, or null when all 296 non-slot
     * units are alive.
     */
    public final Human findInactiveUnit()
    {
        Human unit = null;
        for(int i = 4; i < 300; i++)
        {
            if(units[i].alive == 1)
                continue;
            unit = units[i];
            break;
        }

        if(unit == null)
            return null;
        else
            return unit;
    }

    /**
     * Exchange sort by ascending depth: for each position i, any later row with a smaller depth is
     * swapped in, scanning from the end. Contents are swapped through swapBuffer, so the row
     * arrays stay in place, and equal depths never swap. For example, depths 5, 2, 3 become 3, 2,
     * 5 and then 2, 3, 5 when i is 0.
     */
    public final void sortQueue()
    {
        for(int i = 0; i < queuedCount; i++)
        {
            for(int j = queuedCount - 1; j > i; j--)
                if(drawQueue[i][1] > drawQueue[j][1])
                {
                    int temp1[] = drawQueue[j];
                    int temp2[] = drawQueue[i];
                    for(int k = 0; k < swapBuffer.length; k++)
                    {
                        swapBuffer[k] = temp2[k];
                        temp2[k] = temp1[k];
                        temp1[k] = swapBuffer[k];
                    }

                }

        }

    }

    /**
     * Scratch vectors handed to cellToWorld by the three wave spawners; each result is copied into
     * the runner, so one vector per direction can be reused.
     */
    private Vec3 leftPos = new Vec3();
    private Vec3 rightPos = new Vec3();
    private Vec3 backPos = new Vec3();
    /**
     * Shared buffer: collectCandidates and selectTargets fill it, and findTilePath reads its first
     * count entries. It starts empty and only grows.
     */
    private BattleSlot candidateTiles[] = new BattleSlot[0];
    private final int kindLeft;
    private final int kindCenter;
    private final int kindRight;
    private static UnitManager instance = null;
    /**
     * Rows of [unitId, depth]; only the first queuedCount rows are valid.
     */
    private int drawQueue[][];
    private int swapBuffer[];
    private int queuedCount;
    /**
     * Cycles through 0..999 and drives the periodic slot respawn in update.
     */
    private int tickCounter;
    private static int initialLevel = 10;
    public static int damageBase[] = {
        25, 20, 25
    };
    public static int attackIntervals[] = {
        25, 20, 25
    };
    public static int attackRanges[] = {
        15, 15, 15
    };
    public static int moveSpeeds[] = {
        5, 5, 5
    };
    private static int maxHealth = 80;
    private static int minSpawnGap = 10;
    public static int startUnits = 6;
    public static int tileSize = 16;
    public static int maxWaveSize = 20;
    public static int minWaveSize = 5;
    public static int unitLimit = 7;
    public static float unitWidths[] = {
        16F, 22F, 10F
    };
    public static float unitHeights[] = {
        10F, 15F, 8F
    };
    public static float unitHitWidths[] = {
        11F, 15F, 8F
    };
    public static float moveFactors[] = {
        3.5F, 3.5F, 3.5F
    };
    public static int unitCosts[] = {
        6, 4, 6
    };
    public static int unitWeights[] = {
        15, 50, 33
    };
    private static int retreatCount = 5;
    public static int critChance = 35;
    private static int stepDistance = 50;
    private static int baseDistance = 50;
    public static int spawnMode = 1;
    /**
     * Chance out of 100, per classId, that assignAction keeps mode 1 off row 5, before the mood
     * penalty.
     */
    private static int levelOdds[] = {
        75, 95, 100
    };
    public static int waveCounts[] = new int[3];
    public static int waveTimers[] = new int[3];
    private static int bonusMode = 0;
    private static int defaultMode = 1;
    private static int pendingTicks[] = {
        0, 0, 0
    };
    private static float pendingFloats[] = {
        0.0F, 0.0F, 0.0F
    };
    private static int unitLevels[] = {
        1, 1, 1
    };
    private static int unitStates[] = {
        0, 0, 0
    };
    private static int cursor = 0;
    private static int tierThresholds[] = {
        10, 30, 70
    };
    private static int tierCounters[] = {
        0, 0, 0
    };
    /**
     * Chance out of 100 that a priority target (a stall with a running delay) is scored alone.
     */
    private static int altTargetChance = 40;
    /**
     * Caps on runners per call of spawnLeftWave; the two fields below cap the right and back
     * waves.
     */
    private static int maxSpawnPerTurn = 10;
    private static int maxRightSpawn = 5;
    private static int maxBackSpawn = 15;
    /**
     * Inclusive row range searched by each class-2 unit, indexed by humanId; humanId 1, for
     * example, searches rows 9..12.
     */
    private static int rowBands[][] = {
        {
            13, 16
        }, {
            9, 12
        }, {
            5, 8
        }, {
            2, 4
        }
    };
    /**
     * Score multipliers matched by position in a class's favoredKinds list: the first listed kind
     * gets 5, the second 4, the third 3.
     */
    private static final float distanceScales[] = {
        5F, 4F, 3F
    };
    /**
     * Reused candidate lists; each search clears them before filling.
     */
    private Vector targets;
    private Vector priorityTargets;
    /**
     * The unit pool, indexed by humanId; entries 0..3 are slot units.
     */
    public Human units[];
    private AppData appData;
    private ShopState shopState;

}
