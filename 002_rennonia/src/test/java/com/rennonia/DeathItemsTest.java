/*
 * Drives the DeathItems plugin through the stub Server and checks its printed output and saved
 * files. start may write config.yml lines, then builds a Server that loads and enables the plugin
 * in a fresh temp folder. Console lines passed to run act as players or as the console, and plugin
 * commands run when a slash token follows the sender's name or opens the line. Some tests read or
 * rewrite deathsigns.yml between a stop and a new start to check saving, restoring and the
 * countdown while offline. One test calls get_time_from_string directly on a new DeathItems.
 */
package com.rennonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * each job run as a player or the console would, through the stand-in server's console lines
 */
class DeathItemsTest {
    /**
     * join puts alice at world 0 64 0, so after her death the looks and clicks at that spot reach
     * her sign.
     */
    static final String[] ALICE_DIES = {"join alice", "give alice DIAMOND 3", "xp alice 30", "die alice"};
    /**
     * What look prints for alice's sign, newline included, so it can be concatenated with other
     * expected lines.
     */
    static final String SIGN = "OAK_SIGN [DeathSign, , alice, ]\n";
    static final String UNLOADED = "c0ffee00-0000-0000-0000-000000000000";
    /**
     * Regex for a fresh sign's countdown under the bundled 2h expire time: exactly 2h 0m 0s, or 1h
     * 59m with 50 to 59 seconds if a few seconds passed before the listing.
     */
    static final String FULL_TIME_LEFT = "time left: (2h 0m 0s|1h 59m 5\\ds)";

    @TempDir
    File dir;

    /** config lines, if any, are written to config.yml first; the bundled one fills in the rest */
    Server start(String... config) throws Exception {
        if (config.length > 0) {
            // Creates plugins/DeathItems if needed; config.yml is resolved as a sibling of
            // deathsigns.yml, so both files sit in that folder.
            Files.createDirectories(data().getParent());
            Files.write(data().resolveSibling("config.yml"), List.of(config));
        }
        return new Server(dir);
    }

    Path data() {
        // The file where the plugin saves its signs; tests read it and rewrite it between runs.
        return dir.toPath().resolve("plugins/DeathItems/deathsigns.yml");
    }

    /** the sign id from a right click by a manager */
    static String id(String out) {
        Matcher m = Pattern.compile("sign id: (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /**
     * Uses find rather than matches, so the regex may match anywhere in the output; the whole
     * output becomes the failure message.
     */
    static void assertFinds(String regex, String out) {
        assertTrue(Pattern.compile(regex).matcher(out).find(), out);
    }

    @Test
    void deathMakesSignHoldingTheDrops() throws Exception {
        Server server = start();
        assertTrue(server.run(ALICE_DIES).contains("to the ground fall [], 0 xp"));
        assertEquals(SIGN, server.run("look world 0 64 0"));
    }

    @Test
    void deathInsideBlockPutsSignOnNearestAirAlongTheAxes() throws Exception {
        Server server = start();
        // -X and -Z are both one block off: -X comes first
        server.run("set world -1 60 0 AIR", "set world 0 60 -1 AIR", "join alice", "give alice DIAMOND 3", "tp alice world 0 60 0", "die alice");
        assertEquals(SIGN + "AIR\n", server.run("look world -1 60 0", "look world 0 64 0"));
        // the nearest air is 4 blocks up
        server.run("join bob", "give bob DIAMOND 1", "tp bob world 9 60 9", "die bob");
        assertEquals("OAK_SIGN [DeathSign, , bob, ]\n", server.run("look world 9 64 9"));
        // below the world's floor the death is taken at its min height
        server.run("set world 20 -64 20 AIR", "give alice DIAMOND 1", "tp alice world 20 -100 20", "die alice");
        assertEquals(SIGN, server.run("look world 20 -64 20"));
    }

    @Test
    void noSignOutsideAllowedWorldsOrWithoutDrops() throws Exception {
        Server server = start();
        String out = server.run("join alice", "tp alice world_nether 0 64 0", "give alice DIAMOND 3", "xp alice 30", "die alice", "look world_nether 0 64 0");
        // world_nether is not a world where signs are made, so the drops stay in the event and the
        // block stays AIR.
        assertEquals("alice died; to the ground fall [DIAMOND x 3], 30 xp\nAIR\n", out);
        // A death with xp but no items makes no sign either.
        assertEquals("bob died; to the ground fall [], 10 xp\nAIR\n", server.run("join bob", "xp bob 10", "die bob", "look world 0 64 0"));
    }

    @Test
    void ownerCollectsByLeftClick() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // The owner's left click moves the items and xp into her inventory and clears the block.
        assertEquals("alice has [DIAMOND x 3], 30 xp\nAIR\n", server.run("left alice world 0 64 0", "inv alice", "look world 0 64 0"));
    }

    @Test
    void othersCollectOnlyOnceProtectionHasPassed() throws Exception {
        // protection-time 1 is one second: bob's click before that gets nothing, and after wait 2
        // (40 ticks) he gets everything.
        Server server = start("protection-time: 1");
        server.run(ALICE_DIES);
        assertEquals("bob has [], 0 xp\n", server.run("join bob", "left bob world 0 64 0", "inv bob"));
        assertEquals("bob has [DIAMOND x 3], 30 xp\n", server.run("wait 2", "left bob world 0 64 0", "inv bob"));
    }

    @Test
    void fullInventoryLeavesItemsOnSignAndExpIsPaidOnce() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // 2304 stone is 36 stacks of 64, which fills the inventory, so the diamonds stay on the
        // sign while the 30 xp is still paid; the second click shows it is not paid twice.
        String out = server.run("give alice STONE 2304", "left alice world 0 64 0", "left alice world 0 64 0", "inv alice");
        assertTrue(out.endsWith(", 30 xp\n") && !out.contains("DIAMOND"), out);
        out = server.run("op alice", "right alice world 0 64 0", "look world 0 64 0");
        // The sign remains, with the diamonds on it and its xp amount down to 0.0.
        assertTrue(out.contains("xp amount: 0.0\nDIAMOND × 3") && out.endsWith(SIGN), out);
    }

    @Test
    void rightClickShowsContentsAndButtonsToManagersOnly() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // Before op, alice's right click prints nothing.
        assertEquals("", server.run("right alice world 0 64 0"));
        String out = server.run("op alice", "right alice world 0 64 0");
        String id = id(out);
        assertTrue(out.contains("xp amount: 30.0") && out.contains("DIAMOND × 3"), out);
        assertTrue(out.contains("[alice] [Delete] -> /remove-sign " + id + "\n[alice] [Collect] -> /collect-sign " + id), out);
    }

    @Test
    void removeAndCollectSignCommands() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // A second death at 5 64 5 gives alice a second sign, so removal can be checked on one
        // sign and collection on the other.
        server.run("give alice DIAMOND 1", "tp alice world 5 64 5", "die alice");
        String id = id(server.run("op alice", "right alice world 0 64 0"));
        String other = id(server.run("right alice world 5 64 5"));
        // bob lacks deathsigns.manage, so neither command sends any reply.
        assertEquals("", server.run("join bob", "bob /remove-sign " + id, "bob /collect-sign " + id));
        // With no id given, both commands reply before any id is parsed.
        assertEquals("[alice] Too many or too little arguments\n[alice] Too many or too little arguments\n", server.run("alice /remove-sign", "alice /collect-sign"));
        assertEquals("[console] Must be a player to run this command\n", server.run("/collect-sign " + id));
        // The console may remove a sign, since Remove has no Player check.
        assertEquals("[console] Sign removed\nAIR\n", server.run("/remove-sign " + other, "look world 5 64 5"));
        // Collecting by command also clears the sign's block.
        assertEquals("[alice] Sign collected\nalice has [DIAMOND x 3], 30 xp\nAIR\n", server.run("alice /collect-sign " + id, "inv alice", "look world 0 64 0"));
        // a second click changes nothing
        assertEquals("[alice] Sign collected\nalice has [DIAMOND x 3], 30 xp\n", server.run("alice /collect-sign " + id, "inv alice"));
    }

    @Test
    void deathsignsCommandListsSignsWithTimeLeft() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // The listing opens with a banner of = signs around Death Signs, then each sign as world
        // name, coordinates as doubles and the time left.
        assertFinds("^\\[alice\\] =+Death Signs=+\nworld: 0.0 64.0 0.0 --- " + FULL_TIME_LEFT, server.run("alice /deathsigns"));
        assertEquals("[bob] you have no death signs\n", server.run("join bob", "bob /deathsigns"));
        assertTrue(server.run("/deathsigns").startsWith("[console] you must be a player to view your own deathsigns\n"));
        // The console may name a player; the output ends with a Go To button whose command is /tp
        // with the coordinates, then the message for carol, who has no signs.
        String out = server.run("/deathsigns alice", "/deathsigns carol");
        assertFinds("world: 0.0 64.0 0.0 --- " + FULL_TIME_LEFT, out);
        assertTrue(out.endsWith("[console] [Go To sign] -> /tp 0.0 64.0 0.0\n[console] they have no death signs\n"), out);
    }

    @Test
    void everySecondExpiredSignsAreRemovedAndAllSaved() throws Exception {
        // A bare 2 is two seconds.
        Server server = start("expire-time: 2");
        server.run(ALICE_DIES);
        server.run("wait 1");
        // After one second the file already holds the sign without any stop: a last-online section
        // with seconds, then data with the diamond stack.
        assertFinds("last-online:\n  seconds: \\d+\ndata:\n.*\n.*type: DIAMOND", Files.readString(data()));
        // Four seconds in, the sign is past its two seconds, so it is gone from the world and from
        // the file.
        assertEquals("AIR\n", server.run("wait 3", "look world 0 64 0"));
        assertTrue(!Files.readString(data()).contains("DIAMOND"));
    }

    @Test
    void replacedSignsAreSetBack() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // Two seconds after DIRT replaces the sign, the block is a sign again, but only its first
        // line is set; alice's name is not written back.
        assertEquals("OAK_SIGN [DeathSign, , , ]\n", server.run("wait 1", "set world 0 64 0 DIRT", "wait 2", "look world 0 64 0"));
    }

    @Test
    void signsCannotBeBrokenNorLoseTheirBlockBelow() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // Breaking the sign is cancelled, while an ordinary block elsewhere breaks and becomes
        // AIR.
        assertEquals("break cancelled\nblock broken\n", server.run("break alice world 0 64 0", "break alice world 3 63 3"));
        // Only the block under the sign (y 63, below the sign at y 64) has its physics event
        // cancelled.
        assertEquals("physics cancelled\nphysics not cancelled\n", server.run("physics world 0 63 0", "physics world 1 63 0"));
    }

    @Test
    void restartRestoresSignsAndPausesTheirTimeWhileOff() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        server.stop();
        // as if the death and the stop had been 1000 seconds ago
        Matcher seconds = Pattern.compile("(?<![\\w-])\\d{10}(?![\\w-])").matcher(Files.readString(data()));
        Files.writeString(data(), seconds.replaceAll(s -> String.valueOf(Long.parseLong(s.group()) - 1000)));
        // the same sign once more in a world that is not loaded, which is kept as it is
        String saved = Files.readString(data());
        // Copies the saved text from the first "  ?" to the end, replaces the uid of a World named
        // world with UNLOADED, and appends the copy, assuming a new World("world") shares the
        // server world's uid.
        Files.writeString(data(), saved + saved.substring(saved.indexOf("  ?")).replace(new World("world").getUID().toString(), UNLOADED));
        // With the default config the 1000 offline seconds do not count, so the full time is still
        // left.
        assertFinds(FULL_TIME_LEFT, start().run("join alice", "alice /deathsigns"));
        server = start("countdown-while-offline: true");
        // With countdown-while-offline the 1000 seconds count: 7200 - 1000 = 6200 s, which is 1h
        // 43m 20s; the regex accepts 10 to 29 seconds to allow for time spent running.
        assertFinds("time left: 1h 43m [12]\\ds", server.run("join alice", "alice /deathsigns"));
        // The diamonds and the 30 xp both survive the restart.
        assertEquals("alice has [DIAMOND x 3], 30 xp\n", server.run("wait 1", "left alice world 0 64 0", "inv alice"));
        server.stop();
        // The entry for the unloaded world is written back on stop.
        assertTrue(Files.readString(data()).contains(UNLOADED));
    }

    @Test
    void configIsFilledInFromDefaults() throws Exception {
        DeathItems plugin = new DeathItems();
        // Plain digits are seconds, m multiplies by 60 and h by 3600: 30m gives 1800 and 2h gives
        // 7200.
        assertEquals(List.of(90, 1800, 7200), List.of(plugin.get_time_from_string("90"), plugin.get_time_from_string("30m"), plugin.get_time_from_string("2h")));
        Server server = start("drop-xp: false");
        String config = Files.readString(data().resolveSibling("config.yml"));
        // The given drop-xp value is kept, and keys missing from the file are added from the
        // bundled defaults.
        assertTrue(config.contains("drop-xp: false") && config.contains("expire-time: 2h") && config.contains("countdown-while-offline: false"), config);
        server.run(ALICE_DIES);
        // With drop-xp false, the collect gives only the diamonds and 0 xp.
        assertEquals("alice has [DIAMOND x 3], 0 xp\n", server.run("left alice world 0 64 0", "inv alice"));
    }
}
