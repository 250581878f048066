/*
 * Runs the built plugin jar end to end in a separate JVM, through the proxy in
 * stubs/StandInProxy.java. Each test writes a config.yml into a fresh plugins folder, starts the
 * proxy on it and feeds it perm, chat and tab lines. It then compares everything the process
 * printed with the expected text. start, type and stop share the process and its output files
 * through fields and must be called in that order; run chains them for tests that need only one
 * batch of input.
 */
package uwu.smsgamer.bungeecommandblocker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the built jar as players and the console would, through the stand-in proxy
 * (stubs/StandInProxy.java), which loads it with the API's own PluginManager.
 */
public class BungeeCommandBlockerIT {
    /**
     * Top-level keys put ahead of each BlockedCommands text, so only the sections under test vary:
     * nothing is globally allowed, and the global section is checked first.
     */
    private static final String HEADER = "GlobalAllowed: []\nDoGlobalFirst: true\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set by start and read by type and stop; each start gets new out and err files, so one test
     * may start the proxy twice on the same folder.
     */
    private Process proxy;
    private Path out, err;

    @Test
    public void firstStartWritesTheDefaultConfigAndLaterStartsLoadTheFileThere() throws Exception {
        // The folder starts empty, so the first run must copy the jar's default config byte for
        // byte, and that default cancels the /pl completion; after its - "help" line is rewritten
        // to - "pl", the second start reads the edited file and the completion goes through.
        File plugins = temp.newFolder();
        assertEquals("cancelled\n", run(plugins, "tab alice survival /pl"));
        Path config = plugins.toPath().resolve("BungeeCommandBlocker/config.yml");
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), Files.readAllBytes(config));
        Files.write(config, read(config).replace("- \"help\"", "- \"pl\"").getBytes(UTF_8));
        assertEquals("alice -> survival: /pl\n", run(plugins, "tab alice survival /pl"));
    }

    @Test
    public void typedCommandsAreBlockedWithAMessageAndTheRestReachesTheServer() throws Exception {
        // hello is no command and passes; /version x matches 'ver(sion)?' and is cancelled with
        // one of the two message lines, and the assertion accepts either; /vers fits neither
        // pattern as a whole name, so it passes like /spawn.
        String output = run(plugins(HEADER + "BlockedCommands: {global: {G: {Commands: [pl, 'ver(sion)?'],"
                        + " Message: ['&cOne', '&cTwo'], BypassPermission: p.g}}}"),
                "chat alice s hello", "chat alice s /version x", "chat alice s /vers", "chat alice s /spawn");
        assertTrue(output, output.matches("alice -> s: hello\n\\[alice] §f§c(One|Two)\ncancelled\n"
                + "alice -> s: /vers\nalice -> s: /spawn\n"));
    }

    @Test
    public void tabCompletionIsCancelledOrReplaced() throws Exception {
        // An empty Replacement cancels the completion (/pl), a non-empty one becomes the
        // suggestions (/ver gives [/help]), Block false leaves /me alone, and hel, having no
        // slash, is untouched; the proxy echoes the text when nothing is cancelled or suggested.
        assertEquals("cancelled\nsuggestions: [/help]\nalice -> s: /me\nalice -> s: hel\n",
                run(plugins(HEADER + "BlockedCommands: {global: {"
                                + "G: {Commands: [pl], Tab: {Block: true, Replacement: []}},"
                                + "H: {Commands: [ver], Tab: {Block: true, Replacement: [/help]}},"
                                + "I: {Commands: [me], Tab: {Block: false}}}}"),
                        "tab alice s /pl", "tab alice s /ver", "tab alice s /me", "tab alice s hel"));
    }

    @Test
    public void anEntrysOwnTabReplacesTheGroups() throws Exception {
        // Group G cancels completions, but 'ver(sion)?' and me carry their own Tab maps, which
        // win: /version gets [/help] and /me passes, while plain pl keeps G's cancellation.
        assertEquals("cancelled\nsuggestions: [/help]\nalice -> s: /me\n",
                run(plugins(HEADER + "BlockedCommands: {global: {G: {Tab: {Block: true, Replacement: []},"
                                + " Commands: [pl, {'ver(sion)?': {Tab: {Block: true, Replacement: [/help]}}},"
                                + " {me: {Tab: {Block: false}}}]}}}"),
                        "tab alice s /pl", "tab alice s /version", "tab alice s /me"));
    }

    @Test
    public void theCommandTogglesTheSendersBypassAndItsHoldersCanAlwaysUseIt() throws Exception {
        // With OnlyAllowed and no Commands every command is denied, so /bbccbb is refused before
        // alice has the permission; once she holds it, /bbccbb turns her bypass on so /spawn
        // passes, and /bungeecommandblocker turns it off so /spawn is denied again.
        assertEquals("[alice] §fDenied\ncancelled\nalice -> s: /bungeecommandblocker\n[alice] §fDenied\ncancelled\n"
                        + "[alice] §fYou are now bypassing the command blocker!\nalice -> s: /spawn\n"
                        + "[alice] §fYou are no longer bypassing the command blocker!\n[alice] §fDenied\ncancelled\n",
                run(plugins(HEADER + "BlockedCommands: {global: {OnlyAllowed: true, Commands: [], Message: Denied}}"),
                        "chat alice s /bbccbb", "perm alice bungeecommandblocker.command",
                        "tab alice s /bungeecommandblocker", "chat alice s /spawn", "chat alice s /bbccbb",
                        "chat alice s /spawn", "chat alice s /bungeecommandblocker", "chat alice s /spawn"));
    }

    @Test(timeout = 60000)
    public void reloadReadsTheEditedFileForTheConsoleAndRefusesPlayersWithoutPermission() throws Exception {
        // Done by hand rather than with run, so the file can be rewritten while the proxy is still
        // running; the timeout bounds the wait below if cancelled never appears.
        File plugins = plugins(HEADER + "BlockedCommands: {global: {G: {Commands: [pl], Message: Denied}}}");
        start(plugins);
        type("chat alice s /pl");
        while (!read(out).contains("cancelled")) Thread.sleep(100);
        // Overwritten only after the first cancelled line, which shows the plugin already loaded
        // the original file; bob, holding only bungeecommandblocker.command, is still refused the
        // reload, while the console's reload makes the file that blocks only me take effect, so
        // /pl passes.
        Files.write(plugins.toPath().resolve("BungeeCommandBlocker/config.yml"),
                (HEADER + "BlockedCommands: {global: {G: {Commands: [me], Message: Denied}}}").getBytes(UTF_8));
        type("perm bob bungeecommandblocker.command", "chat bob s /bungeecommandblocker reload", "chat alice s /pl",
                "bungeecommandblocker reload", "chat alice s /pl");
        assertEquals("[alice] §fDenied\ncancelled\n[bob] §f§4You do not have access to that command.\n[alice] §fDenied\n"
                + "cancelled\n[CONSOLE] §fReloaded config!\nalice -> s: /pl\n", stop());
    }

    @Test
    public void globalAllowedTakesWholeNameRegexesMapKeysInAnyCaseAndPlainNames() throws Exception {
        // Entries are matched against the whole command name: 't.*' allows /tp, the map key MSG
        // allows /msg despite its case, spawn allows /spawn, and w does not cover /warp, which
        // falls to the OnlyAllowed global section.
        assertEquals("alice -> s: /tp a\nalice -> s: /msg bob hi\nalice -> s: /spawn\n[alice] §fDenied\ncancelled\n",
                run(plugins("GlobalAllowed: ['t.*', w, {MSG: {}}, spawn]\nDoGlobalFirst: true\n"
                                + "BlockedCommands: {global: {OnlyAllowed: true, Commands: [], Message: Denied}}"),
                        "chat alice s /tp a", "chat alice s /msg bob hi", "chat alice s /spawn", "chat alice s /warp"));
    }

    @Test
    public void doGlobalFirstSetsWhichSectionIsCheckedFirstAndTheOtherStillBlocks() throws Exception {
        String sections = "\nBlockedCommands: {global: {G: {Commands: [pl, ver], Message: Global}},"
                + " s: {G: {Commands: [pl], Message: Server}}}";
        // DoGlobalFirst true lets the global group's message answer /pl; with false the s section
        // answers /pl first, and /ver, listed only under global, is still blocked by global.
        assertEquals("[alice] §fGlobal\ncancelled\n",
                run(plugins("GlobalAllowed: []\nDoGlobalFirst: true" + sections), "chat alice s /pl"));
        assertEquals("[alice] §fServer\ncancelled\n[alice] §fGlobal\ncancelled\n",
                run(plugins("GlobalAllowed: []\nDoGlobalFirst: false" + sections), "chat alice s /pl", "chat alice s /ver"));
    }

    @Test
    public void onlyAllowedLetsThroughItsCommandsAndItsBypassPermissionHolders() throws Exception {
        // The lobby section applies only on lobby: /login passes there, /spawn gets the message
        // and the /sp completion is replaced by [/login], and on s /spawn passes; after bob gets
        // p.lobby both pass on lobby too.
        assertEquals("bob -> lobby: /login x\n[bob] §f§cLog in\ncancelled\nsuggestions: [/login]\nbob -> s: /spawn\n"
                        + "bob -> lobby: /spawn\nbob -> lobby: /sp\n",
                run(plugins(HEADER + "BlockedCommands: {lobby: {OnlyAllowed: true, Commands: [login],"
                                + " Message: '&cLog in', BypassPermission: p.lobby, Tab: {Replacement: [/login]}}}"),
                        "chat bob lobby /login x", "chat bob lobby /spawn", "tab bob lobby /sp", "chat bob s /spawn",
                        "perm bob p.lobby", "chat bob lobby /spawn", "tab bob lobby /sp"));
    }

    @Test
    public void bypassPermissionsOfGroupsAndEntriesAndAnEntrysOwnMessage() throws Exception {
        // /version first meets A's own entry and shows its message Own; p.a bypasses group A but
        // not that entry, so /version stays blocked while /pl now falls through to group B; p.ver
        // finally frees /version.
        assertEquals("[alice] §fOwn\ncancelled\n[alice] §fOwn\ncancelled\n[alice] §fB\ncancelled\nalice -> s: /version\n",
                run(plugins(HEADER + "BlockedCommands: {global: {"
                                + "A: {Commands: [pl, {'ver(sion)?': {Message: [Own], BypassPermission: p.ver}}],"
                                + " Message: A, BypassPermission: p.a},"
                                + "B: {Commands: [pl], Message: B, BypassPermission: p.b}}}"),
                        "chat alice s /version", "perm alice p.a", "chat alice s /version", "chat alice s /pl",
                        "perm alice p.ver", "chat alice s /version"));
    }

    /** A plugins folder whose config.yml, written before the first start, holds the text. */
    private File plugins(String config) throws IOException {
        File plugins = temp.newFolder();
        // The folder must be named as the plugin's data folder, or the plugin would write its
        // default config instead of reading this one.
        Path data = Files.createDirectory(plugins.toPath().resolve("BungeeCommandBlocker"));
        Files.write(data.resolve("config.yml"), config.getBytes(UTF_8));
        return plugins;
    }

    private String run(File plugins, String... lines) throws Exception {
        // stop waits for the process to exit, which it does after reading every line, so all
        // answers are in the output.
        start(plugins);
        type(lines);
        return stop();
    }

    /** Starts the stand-in proxy on the plugins folder, with the freshly built jar in it. */
    private void start(File plugins) throws IOException {
        // Taken from target, so the jar must be built before these tests run; REPLACE_EXISTING
        // allows a second start in the same folder.
        Files.copy(Paths.get("target/BungeeCommandBlocker.jar"), plugins.toPath().resolve("BungeeCommandBlocker.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        out = temp.newFile().toPath();
        err = temp.newFile().toPath();
        // Runs the source file with the JVM that runs the tests, on the class path listed in
        // target/classpath.txt, which has to hold the API for the file to compile.
        proxy = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", read(Paths.get("target/classpath.txt")), "stubs/StandInProxy.java", plugins.getPath())
                .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
    }

    private void type(String... lines) throws IOException {
        // Nothing reaches the proxy before the flush; it then handles the lines in order.
        for (String line : lines) proxy.getOutputStream().write((line + "\n").getBytes(UTF_8));
        proxy.getOutputStream().flush();
    }

    /** Ends the input and returns what the proxy printed, failing if anything was logged as an exception. */
    private String stop() throws Exception {
        // Closing the input makes the proxy's readLine return null, which ends its loop and the
        // process.
        proxy.getOutputStream().close();
        proxy.waitFor();
        // The error text is the failure message, so a logged stack trace appears in the report.
        assertFalse(read(err), read(err).contains("Exception"));
        return read(out);
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), UTF_8);
    }
}
