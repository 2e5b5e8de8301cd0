package battle;

import ralrarex.android.util.StringUtils;

/**
 * A housing project, a row of apart_project2.txt: column 0 the id of the area it is built in,
 * column 1 the residents it adds to that area. AreaData.linkAreas files it under its area.
 */
public final class GuestData {
    public int areaId;
    public int residents;

    /** Needs at least two columns; a short row or a non-number throws. */
    public GuestData(String line) {
        String[] parts = StringUtils.split(line, "\t", true);
        this.areaId = Integer.parseInt(parts[0]);
        this.residents = Integer.parseInt(parts[1]);
    }
}
