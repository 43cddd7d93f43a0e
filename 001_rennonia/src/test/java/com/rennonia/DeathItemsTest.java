/*
 * Runs the DeathItems plugin end to end through the stub Server. Each test calls start, which may
 * first write config.yml lines into a fresh temp folder, then builds a Server that loads and
 * enables the plugin there. The test then feeds console lines to run and compares the text they
 * print. Lines such as join, give, xp, die, tp, set, left, right, op, wait and look act on the
 * stub's worlds and players, while a line holding a slash runs a plugin command as the named
 * player or as the console. Server.stop calls onDisable, and a later start reads what the plugin
 * saved, which the restart test relies on.
 */
package com.rennonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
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
     * join puts alice at world 0 64 0, the stub's join spot, so after she dies there the later
     * looks and clicks at world 0 64 0 reach her sign.
     */
    static final String[] ALICE_DIES = {"join alice", "give alice DIAMOND 3", "xp alice 30", "die alice"};
    /**
     * World id spliced into deathsigns.yml by restartRestoresSigns; the test expects the entry
     * carrying it to be written back unchanged after a load and a save.
     */
    static final String UNLOADED = "c0ffee00-0000-0000-0000-000000000000";
    /**
     * What look prints for the death sign: its type, then its four lines as Arrays.toString gives
     * them, with alice on the third line and the other two lines empty.
     */
    static final String SIGN = "OAK_SIGN [DeathSign, , alice, ]";

    /**
     * JUnit gives each test its own folder, so config.yml and deathsigns.yml never carry over
     * between tests.
     */
    @TempDir
    File dir;

    /** config lines, if any, are written to config.yml first; the bundled one gives the rest */
    Server start(String... config) throws Exception {
        // With no lines nothing is written and the plugin starts from its bundled config;
        // deathMakesSignHoldingTheDrops checks that config.yml then exists.
        if (config.length > 0) {
            File file = new File(dir, "plugins/DeathItems/config.yml");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), List.of(config));
        }
        // The constructor points Bukkit.server at the new Server, loads the class named by main in
        // plugin.yml and calls onEnable, so any config must be written before this line.
        return new Server(dir);
    }

    /** the sign id from a right click by a manager */
    static String id(String out) {
        // Takes the token after the first "sign id: " in the output; if no manager details were
        // printed, the test fails with the whole output as its message.
        Matcher m = Pattern.compile("sign id: (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void deathMakesSignHoldingTheDrops() throws Exception {
        Server server = start();
        assertTrue(new File(dir, "plugins/DeathItems/config.yml").exists());
        // All drops go onto the sign, so the death line reports an empty drop list and 0 xp.
        assertTrue(server.run(ALICE_DIES).contains("to the ground fall [], 0 xp"));
        assertEquals(SIGN + "\n", server.run("look world 0 64 0"));
    }

    @Test
    void deathInsideBlockPutsSignOnFirstAirAbove() throws Exception {
        Server server = start();
        // tp puts alice at y 60, inside solid blocks; the sign is expected at y 64, the first air
        // above, while y 61 still reads STONE.
        server.run("join alice", "give alice DIAMOND 3", "tp alice world 5 60 5", "die alice");
        assertEquals("STONE\n" + SIGN + "\n", server.run("wait 1", "look world 5 61 5", "look world 5 64 5"));
    }

    @Test
    void noSignOutsideAllowedWorldsOrWithoutDrops() throws Exception {
        Server server = start();
        // world_nether is not a world where signs are made, so the drops stay in the event and the
        // block stays AIR; bob's case shows that xp with no items makes no sign either.
        String out = server.run("join alice", "tp alice world_nether 0 64 0", "give alice DIAMOND 3", "xp alice 30", "die alice", "look world_nether 0 64 0");
        assertEquals("alice died; to the ground fall [DIAMOND x 3], 30 xp\nAIR\n", out);
        assertEquals("bob died; to the ground fall [], 10 xp\nAIR\n", server.run("join bob", "xp bob 10", "die bob", "look world 0 64 0"));
    }

    @Test
    void ownerCollectsByLeftClick() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // The owner's left click moves the items and the xp into her inventory and clears the
        // block.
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
        // sign while the 30 xp is still paid; the second click checks that the xp is not paid
        // again.
        String out = server.run("give alice STONE 2304", "left alice world 0 64 0", "left alice world 0 64 0", "inv alice");
        assertTrue(out.endsWith(", 30 xp\n") && !out.contains("DIAMOND"), out);
        out = server.run("op alice", "right alice world 0 64 0", "look world 0 64 0");
        // The sign is still there with the diamonds on it, and its xp amount is now 0.0.
        assertTrue(out.contains("xp amount: 0.0\nDIAMOND × 3") && out.endsWith(SIGN + "\n"), out);
    }

    @Test
    void rightClickShowsContentsAndButtonsToManagersOnly() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // Before op, alice's right click prints nothing at all.
        assertEquals("", server.run("right alice world 0 64 0"));
        String out = server.run("op alice", "right alice world 0 64 0");
        String id = id(out);
        assertTrue(out.contains("xp amount: 30.0") && out.contains("DIAMOND × 3"), out);
        // Each button is printed as a message to the clicker followed by the command it runs,
        // Delete before Collect, and both carry the same sign id.
        assertTrue(out.contains("[alice] [Delete] -> /remove-sign " + id + "\n[alice] [Collect] -> /collect-sign " + id), out);
    }

    @Test
    void removeSignCommand() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        String id = id(server.run("op alice", "right alice world 0 64 0"));
        // bob lacks deathsigns.manage, and Remove sends no reply in that case.
        assertEquals("", server.run("join bob", "bob /remove-sign " + id));
        assertEquals("[alice] Too many or too little arguments\n", server.run("alice /remove-sign"));
        assertEquals("[alice] Sign removed\nAIR\n[alice] you have no death signs\n", server.run("alice /remove-sign " + id, "look world 0 64 0", "alice /deathsigns"));
    }

    @Test
    void collectSignCommand() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        String id = id(server.run("op alice", "right alice world 0 64 0"));
        // Collect refuses any sender that is not a Player.
        assertEquals("[console] Must be a player to run this command\n", server.run("/collect-sign " + id));
        assertEquals("[alice] Sign collected\nalice has [DIAMOND x 3], 30 xp\n", server.run("alice /collect-sign " + id, "inv alice"));
        // a second click changes nothing
        assertEquals("[alice] Sign collected\nalice has [DIAMOND x 3], 30 xp\n", server.run("alice /collect-sign " + id, "inv alice"));
    }

    @Test
    void deathsignsCommandListsSigns() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // A sign is listed as its world name followed by x, y and z as doubles.
        assertTrue(server.run("alice /deathsigns").startsWith("[alice] world: 0.0 64.0 0.0\n"));
        assertEquals("[bob] you have no death signs\n", server.run("join bob", "bob /deathsigns"));
        assertTrue(server.run("/deathsigns").startsWith("[console] you must be a player to view your own deathsigns\n"));
        // An op may name another player; carol never joined and gets the "they" message.
        assertTrue(server.run("op bob", "bob /deathsigns alice").startsWith("[bob] world: 0.0 64.0 0.0\n"));
        assertEquals("[bob] they have no death signs\n", server.run("bob /deathsigns carol"));
    }

    @Test
    void rebuildRestoresReplacedSignsAndRemovesExpiredOnes() throws Exception {
        // A bare number is read as seconds, as get_time_from_string("90") giving 90 shows, so
        // signs expire after 2 seconds.
        Server server = start("expire-time: 2");
        server.run(ALICE_DIES);
        // One second after DIRT replaces the sign, the sign is back with its text.
        assertEquals(SIGN + "\n", server.run("set world 0 64 0 DIRT", "wait 1", "look world 0 64 0"));
        // Four seconds after the death the sign has expired, so the block is AIR and alice's list
        // is empty.
        assertEquals("AIR\n[alice] you have no death signs\n", server.run("wait 3", "look world 0 64 0", "alice /deathsigns"));
    }

    @Test
    void physicsUnderSignIsCancelled() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // Only the block under the sign (y 63, below the sign at y 64) has its physics event
        // cancelled; its neighbour at x 1 does not.
        assertEquals("physics cancelled\nphysics not cancelled\n", server.run("physics world 0 63 0", "physics world 1 63 0"));
    }

    @Test
    void restartRestoresSigns() throws Exception {
        Server server = start();
        server.run(ALICE_DIES);
        // onDisable writes deathsigns.yml, which is read and edited below.
        server.stop();
        // the same sign once more in a world that is not loaded, which is kept as it is
        File file = new File(dir, "plugins/DeathItems/deathsigns.yml");
        String saved = Files.readString(file.toPath());
        // Copies the saved text from the first "  ?" to the end, replaces the uid of a World named
        // world with UNLOADED, and appends the copy, assuming a new World("world") has the same
        // uid as the server's world.
        Files.writeString(file.toPath(), saved + saved.substring(saved.indexOf("  ?")).replace(new World("world").getUID().toString(), UNLOADED));
        server = start();
        // One second after the new start, the sign at world 0 64 0 is back.
        assertEquals(SIGN + "\n", server.run("wait 1", "look world 0 64 0"));
        // xp is not kept across a restart
        assertEquals("alice has [DIAMOND x 3], 0 xp\n", server.run("join alice", "left alice world 0 64 0", "inv alice"));
        server.stop();
        // The second stop writes the entry for the unloaded world back out.
        assertTrue(Files.readString(file.toPath()).contains(UNLOADED));
    }

    @Test
    void configTimesAndDropXp() throws Exception {
        DeathItems plugin = new DeathItems();
        // Plain digits are seconds, m multiplies by 60 and h by 3600: 30m gives 1800 and 2h gives
        // 7200.
        assertEquals(List.of(90, 1800, 7200), List.of(plugin.get_time_from_string("90"), plugin.get_time_from_string("30m"), plugin.get_time_from_string("2h")));
        Server server = start("drop-xp: false");
        server.run(ALICE_DIES);
        // With drop-xp false, the collect gives only the diamonds and 0 xp.
        assertEquals("alice has [DIAMOND x 3], 0 xp\n", server.run("left alice world 0 64 0", "inv alice"));
    }
}
