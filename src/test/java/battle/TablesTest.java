package battle;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.Function;
import org.junit.Test;
import ralrarex.android.util.StringUtils;

public class TablesTest {
    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/data", name)), StandardCharsets.UTF_8);
    }

    // Lines as StringUtils.readLines gives them: '\r' dropped, empty lines skipped.
    private static <T> ArrayList<T> parse(String name, Function<String, T> parser) throws Exception {
        ArrayList<T> rows = new ArrayList<T>();
        for (String line : StringUtils.split(read(name), "\n")) {
            line = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
            if (line.length() > 0) {
                rows.add(parser.apply(line));
            }
        }
        return rows;
    }

    @Test
    public void everyTableParsesWithWhatTheGameNeeds() throws Exception {
        ArrayList<ItemTemplate> buildings = parse("tenant.txt", l -> new ItemTemplate(0, l));
        for (int i = 0; i < buildings.size(); i++) {
            assertEquals(i, buildings.get(i).typeId);
        }
        // the default layout, the unlocks (66, 84) and the event for building 85
        assertTrue(buildings.size() > 85);
        assertEquals(2, buildings.get(1).kind);
        for (int id : new int[] {9, 10, 11, 14}) {
            assertEquals(0, buildings.get(id).kind);
        }
        assertEquals(6, parse("ranking_eva.txt", Effect::new).size());
        assertEquals(6, parse("events.txt", EventData::new).get(6).id);
        assertTrue(parse("clerk.txt", ItemInfo::new).size() >= 4);
        parse("service.txt", Product::new);
        parse("sp_floor.txt", Tile::new);
        parse("customer_comment.txt", Notice::new);
        assertEquals(2, parse("customer.txt", NpcData::new).get(0).classId);

        AreaData[] areas = parse("apart_area.txt", AreaData::new).toArray(new AreaData[0]);
        AreaData.linkAreas(areas, parse("apart_project2.txt", GuestData::new).toArray(new GuestData[0]));
        assertTrue(areas[1].members.size() >= 11);

        for (String row : StringUtils.split(read("news.txt"), "|")) {
            Integer.parseInt(StringUtils.split(row, "\t")[0]);
            assertEquals(3, StringUtils.split(row, "\t").length);
        }
        parse("text.txt", l -> StringUtils.split(l, "\t")[1]);
        parse("softkey.txt", l -> StringUtils.split(l, "\t")[1]);
    }

    @Test
    public void shortOrBadRowsThrow() {
        assertThrows(RuntimeException.class, () -> new ItemTemplate(0, "9\t店\t0"));
        assertThrows(RuntimeException.class, () -> new NpcData("1\t名\t0\t0"));
        assertThrows(RuntimeException.class, () -> new AreaData("0"));
        assertThrows(RuntimeException.class, () -> new GuestData("0"));
        assertThrows(RuntimeException.class, () -> new ItemInfo("0\t店员\t10"));
        assertThrows(RuntimeException.class, () -> new EventData("x"));
        // a range with one value
        String row = "9\t店\t0\t0\t0\t1\t0\t1\t1\t1\t1\t60\t0\t1\t30\t\t\t\t1\t1,2\t1,2\t1,2\t1,2\t1,2,3";
        assertThrows(RuntimeException.class, () -> new ItemTemplate(0, row));
    }
}
