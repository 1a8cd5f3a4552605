/*
 * Each test resets the sample installation, drives the tool through toAES or toDES, and checks the
 * RPUSER and DATASOURCE password columns, infopw, the flag files and repository.sql against values
 * recomputed with Hex and Aes_plus_C. run answers prompts in order and stores the child's exit
 * code in exitCode, which tests read only after run returns. state() gives one snapshot string, so
 * that failure tests can check that a refused run changed nothing or that a rollback restored
 * everything. The tests need the PostgreSQL repository at localhost:5432.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs AesDesTool as a child process on the fresh sample installation and repository that
 * stubs/setup.sh lays, answering each prompt once it is printed.
 */
public class AesDesToolTest {
    private static final String HOME = new File("target/infohome").getAbsolutePath();
    /**
     * Given in prompt order: installation directory, confirmation, database host, database port.
     */
    private static final String[] ANSWERS = {HOME, "Y", "localhost", "5432"};

    /**
     * Written by run and read by the test right after it; it holds the last run's value.
     */
    private int exitCode;

    @Before
    public void setUp() throws Exception {
        // Rebuilds the installation and repository before each test, so tests do not see each
        // other's conversions.
        assertEquals(0, new ProcessBuilder("bash", "stubs/setup.sh").inheritIO().start().waitFor());
    }

    private String run(String toFlag, String[] answers) throws Exception {
        // Uses the same JVM and class path, so the child finds the stub Sybase driver and the
        // PostgreSQL driver.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "AesDesTool", toFlag);
        pb.environment().put("INFOHOME", HOME);
        // Only stdout is read; discarding stderr keeps an unread pipe from filling and blocking
        // the child.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        Writer in = new OutputStreamWriter(p.getOutputStream());
        StringBuffer text = new StringBuffer();
        int next = 0;
        String line;
        while ((line = out.readLine()) != null) {
            text.append(line).append("\n");
            // A prompt is only seen once it ends in a newline, because readLine waits for a whole
            // line.
            if (line.startsWith("Please enter") || line.indexOf("do you want to continue?") != -1) {
                if (next < answers.length) {
                    in.write(answers[next++] + "\n");
                    in.flush();
                } else {
                    // Once the answers run out, stdin is closed, so the child reads end of input
                    // and does not wait for ever.
                    in.close();
                }
            }
        }
        exitCode = p.waitFor();
        return text.toString();
    }

    private Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/reporter", "reporter", "rep0rter");
    }

    // sorted values of one column, NULL as ""
    private List column(String sql) throws Exception {
        List list = new ArrayList();
        Connection conn = connect();
        ResultSet rs = conn.createStatement().executeQuery(sql);
        while (rs.next()) {
            // NULL is mapped to "" because Collections.sort would throw on a null element.
            list.add(rs.getString(1) == null ? "" : rs.getString(1));
        }
        conn.close();
        Collections.sort(list);
        return list;
    }

    private List rpusers() throws Exception {
        return column("select RPPASSWD from RPUSER");
    }

    private List datasources() throws Exception {
        return column("select DBPASSWD from DATASOURCE");
    }

    // the DES values given, converted as the tool converts them
    private List converted(List desValues, boolean toAes) {
        List list = new ArrayList();
        for (int i = 0; i < desValues.size(); i++) {
            // Each DES value is decrypted and encrypted again; ECB with no IV makes this equal the
            // tool's output, regardless of row order after sorting.
            String text = Hex.desDecrypt(desValues.get(i).toString());
            list.add(toAes ? new Aes_plus_C().aesEncrypt(text) : Hex.encrypt(text));
        }
        Collections.sort(list);
        return list;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    // the repository, infopw and flags, which every run converts
    private String state() throws Exception {
        return rpusers() + "\n" + datasources() + "\n" + read(HOME + "/server/infopw") + "\n"
                + read(HOME + "/Universal.conf") + read(HOME + "/websqlbr/admin/spacesql.cfg");
    }

    private void assertConvertedToAes(List rpusers, List datasources) throws Exception {
        assertEquals(converted(rpusers, true), rpusers());
        assertEquals(converted(datasources, true), datasources());
    }

    @Test
    public void toAesConvertsTheInstallation() throws Exception {
        List rpusers = rpusers();
        List datasources = datasources();
        String infopw = read(HOME + "/server/infopw");
        String out = run("toAES", ANSWERS);
        // The whole transcript is the failure message, so a wrong exit code shows what the tool
        // printed.
        assertEquals(out, 0, exitCode);
        assertTrue(out.indexOf("Install successfully!") != -1);
        assertConvertedToAes(rpusers, datasources);
        assertEquals(new Aes_plus_C().aesEncrypt(Hex.desDecrypt(infopw)), read(HOME + "/server/infopw"));
        assertTrue(read(HOME + "/Universal.conf").indexOf("\nDOAES=true\n") != -1);
        assertTrue(read(HOME + "/websqlbr/admin/spacesql.cfg").indexOf("\nDO_AES=1\n") != -1);
        String sql = read(HOME + "/sql/repository.sql");
        assertTrue(sql.indexOf("'Sd498e4ff76e9d4193b192ba4004b95f4'") != -1);
        assertTrue(sql.indexOf(",'srds','S');") != -1);
        // The uppercase DES-style value must no longer appear in the converted script.
        assertTrue(sql.indexOf("59685045D3FE0C43") == -1);
        String[] logs = new File(HOME + "/backup/vpatch_2.2.0.2_patch_aes").list();
        // Exactly one backup log is expected, named backup_ followed by eight digits, an
        // underscore and four digits.
        assertTrue(logs.length == 1 && logs[0].matches("backup_\\d{8}_\\d{4}\\.log"));

        // A second toAES run must change neither the snapshot nor repository.sql.
        String converted = state();
        run("toAES", ANSWERS);
        assertEquals(0, exitCode);
        assertEquals(converted, state());
        assertEquals(sql, read(HOME + "/sql/repository.sql"));
    }

    @Test
    public void toDesConvertsBack() throws Exception {
        List rpusers = rpusers();
        List datasources = datasources();
        run("toAES", ANSWERS);
        String out = run("toDES", ANSWERS);
        assertEquals(out, 0, exitCode);
        assertEquals(converted(rpusers, false), rpusers());
        assertEquals(converted(datasources, false), datasources());
        String[] files = {"/server/infopw", "/Universal.conf", "/websqlbr/admin/spacesql.cfg", "/sql/repository.sql"};
        for (int i = 0; i < files.length; i++) {
            // toDES must restore each file byte for byte to its copy under stubs/infohome.
            assertEquals(read("stubs/infohome" + files[i]), read(HOME + files[i]));
        }
    }

    @Test
    public void toAesThroughTheDatabaseClient() throws Exception {
        // DB2 in dbtype with RPUSER dropped must make the run fail with exit code 255.
        Files.write(new File(HOME + "/server/dbtype").toPath(), "DB2\n".getBytes());
        Connection conn = connect();
        conn.createStatement().execute("drop table RPUSER");
        conn.close();
        run("toAES", new String[] {HOME, "Y"});
        assertEquals(255, exitCode);
        // the scripts hold the password, so none is left behind
        String[] left = new File(HOME + "/backup/vpatch_2.2.0.2_patch_aes").list();
        assertEquals(1, left.length);

        // setUp runs again because the first half dropped RPUSER.
        setUp();
        Files.write(new File(HOME + "/server/dbtype").toPath(), "DB2\n".getBytes());
        // infopw and the role get a password containing '$', so the run only succeeds if that
        // character reaches the database intact.
        Files.write(new File(HOME + "/server/infopw").toPath(),
                Hex.encrypt("reporter|~rep0rter$x|~localhost.reporter|~").getBytes());
        List rpusers = rpusers();
        List datasources = datasources();
        conn = connect();
        conn.createStatement().execute("alter role reporter password 'rep0rter$x'");
        String out = run("toAES", new String[] {HOME, "Y"});
        // The role password is put back before any assertion, so a failed assertion does not break
        // later tests.
        conn.createStatement().execute("alter role reporter password 'rep0rter'");
        conn.close();
        assertEquals(out, 0, exitCode);
        assertTrue(out.indexOf("Sybase") == -1);
        assertConvertedToAes(rpusers, datasources);
    }

    @Test
    public void checksBeforeConvertingStopOrAskAgain() throws Exception {
        String before = state();
        String notHome = new File("target").getAbsolutePath();
        // The first directory is refused and asked for again; answering N then stops with 255 and
        // no change.
        String out = run("toAES", new String[] {notHome, HOME, "N"});
        assertTrue(out.indexOf(notHome + " is not a valid vic directory") != -1);
        assertEquals(255, exitCode);
        assertEquals(before, state());

        Files.write(new File(HOME + "/Version.html").toPath(), "Build No: 2.2.0.1_1001\n".getBytes());
        out = run("toAES", ANSWERS);
        assertTrue(out.indexOf("Version 2.2.0.2 or above is a must") != -1);
        assertEquals(255, exitCode);
        assertEquals(before, state());

        Files.write(new File(HOME + "/Version.html").toPath(), "Build No: 2.2.0.2_1001\n".getBytes());
        // Port 1 is refused and host and port are asked for again; the second pair succeeds.
        out = run("toAES", new String[] {HOME, "Y", "localhost", "1", "localhost", "5432"});
        assertTrue(out.indexOf("localhost:1  is not a valid configation") != -1);
        assertEquals(out, 0, exitCode);
    }

    @Test
    public void runningServerStopsTheRun() throws Exception {
        String before = state();
        // listens on the InfoSrvPort of the sample Universal.conf
        ServerSocket server = new ServerSocket(16889);
        String out;
        try {
            out = run("toAES", ANSWERS);
        } finally {
            server.close();
        }
        assertTrue(out.indexOf("Please exit all") != -1);
        assertEquals(255, exitCode);
        assertEquals(before, state());
    }

    @Test
    public void toAesFailureRollsBackRpuser() throws Exception {
        List rpusers = rpusers();
        Connection conn = connect();
        // Without DATASOURCE the conversion fails, and the rollback must leave RPUSER exactly as
        // before.
        conn.createStatement().execute("drop table DATASOURCE");
        conn.close();
        String out = run("toAES", ANSWERS);
        assertTrue(out.indexOf("Starting rollback") != -1);
        assertEquals(255, exitCode);
        assertEquals(rpusers, rpusers());
    }

    @Test
    public void toDesFailureRollsBackToAes() throws Exception {
        run("toAES", ANSWERS);
        String converted = state();
        // Removing repository.sql and its directory makes toDES fail; the rollback must return to
        // the AES snapshot.
        new File(HOME + "/sql/repository.sql").delete();
        new File(HOME + "/sql").delete();
        String out = run("toDES", ANSWERS);
        assertTrue(out.indexOf("Starting rollback") != -1);
        assertEquals(255, exitCode);
        assertEquals(converted, state());
    }
}
