/*
 * Tests drive ServiceThread.main end to end through each argument form it takes: review or
 * evaluate of one submission, grading a folder or a single file, summing EvaluationLog.csv, and
 * reading and answering mail through a GreenMail server. Before each test the working directory
 * gets a fresh three-question autoteste1 and no EvaluationLog.csv. run captures what main prints
 * so it can be asserted on. The mail tests first start the server and set mail.* system properties
 * pointing at it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

// Runs in target/ (Surefire's working directory), as a teacher runs the program from the test's folder.
class ServiceThreadTest {

    /**
     * REFERENCE answers all three questions of autoteste1.csv, so as a submission it scores 100.
     * In PARTIAL, dobro of 21 gives 63 instead of 42.
     */
    static final String REFERENCE = "(define (ola nome) (string-append \"ola \" nome))\n"
            + "(define (dobro x) (* 2 x))\n(define (soma a b) (+ a b))\n";
    // right on ola, wrong on dobro, soma missing: 40/100
    static final String PARTIAL = "(define (ola nome) (string-append \"ola \" nome))\n(define (dobro x) (* 3 x))\n";

    /**
     * The question values 40+30+30 make a total of 100. Deleting EvaluationLog.csv matters because
     * the mail test expects exactly one line in it.
     */
    @BeforeEach
    void writeTest() throws Exception {
        write("autoteste1.scm", REFERENCE);
        write("autoteste1.csv", "(ola \"ana maria\");40\n(dobro 21);30\n(soma 1 2);30\n");
        Files.deleteIfExists(Paths.get("EvaluationLog.csv"));
    }

    /**
     * Parent folders are created so that names like "review/alice_1.scm" can be written. The
     * returned path lets a caller make it absolute.
     */
    static Path write(String name, String content) throws Exception {
        Path path = Paths.get(name);
        if (path.getParent() != null)
            Files.createDirectories(path.getParent());
        return Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
    }

    /**
     * System.out is swapped for a UTF-8 buffer while main runs and restored in finally, even if
     * main throws. Both the stream and toString use UTF-8, so accented Portuguese text compares
     * correctly.
     */
    static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            ServiceThread.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    @Test
    void reviewPrintsGradeAndReport() throws Exception {
        write("review/alice_1.scm", PARTIAL);
        String out = run("autoteste1", "review/alice_1.scm", "review");
        assertTrue(out.contains("Student alice@university.example ended the exame with a grade of 40"), out);
        // In the report the question is echoed with its quotes escaped as backslash-quote.
        assertTrue(out.contains("-> Pergunta: (ola \\\"ana maria\\\")\n"), out);
        assertTrue(out.contains("-> Cotação da pergunta: 40/40\n-> Resposta esperada: \"ola ana maria\"\n-> Resposta dada: \"ola ana maria\""), out);
        assertTrue(out.contains("-> Cotação da pergunta: 0/30\n-> Resposta esperada: 42\n-> Resposta dada: 63\n"), out);
        // soma is not defined in PARTIAL, so the given answer is empty and scores 0 of 30.
        assertTrue(out.contains("-> Cotação da pergunta: 0/30\n-> Resposta esperada: 3\n-> Resposta dada: \n"), out);
        assertTrue(out.contains("A SUA SUBMISSÃO ------- \n\n" + PARTIAL), out);
    }

    @Test
    void evaluatePrintsTheGradeAlone() throws Exception {
        write("evaluate/alice_1.scm", PARTIAL);
        write("evaluate/bob_1.scm", REFERENCE);
        // evaluate prints only the grade with no newline, because assertEquals compares the whole
        // output. The second call passes the student address as an extra argument.
        assertEquals("40", run("autoteste1", "evaluate/alice_1.scm", "evaluate"));
        assertEquals("100", run("autoteste1", "evaluate/bob_1.scm", "bob@university.example", "evaluate"));
        // an answer longer than the pipe holds
        write("autoteste2.scm", REFERENCE);
        // build-list 30000 values prints a list of 30000 numbers, and the test still expects the
        // full 100.
        write("autoteste2.csv", "(build-list 30000 values);100\n");
        assertEquals("100", run("autoteste2", "evaluate/bob_1.scm", "evaluate"));
    }

    @Test
    void noMarksWhenTheInterpreterCannotStart() throws Exception {
        // The path is relative to target/. Clearing the execute bit for all users makes the
        // interpreter fail to start, and the expected grade is then 0. finally restores the bit so
        // later tests can run.
        File interpreter = new File("../stubs/MzScheme.exe");
        write("broken/bob_1.scm", REFERENCE);
        interpreter.setExecutable(false, false);
        try {
            assertEquals("0", run("autoteste1", "broken/bob_1.scm", "evaluate"));
        } finally {
            interpreter.setExecutable(true, false);
        }
    }

    @Test
    void runPastTenSecondsIsCutOff() throws Exception {
        // dobro now loops forever. The test expects the time-limit message as the given answer and
        // a grade of 0.
        write("timeout/alice_1.scm", "(define (dobro x) (let loop () (loop)))\n");
        String out = run("autoteste1", "timeout/alice_1.scm", "review");
        assertTrue(out.contains("-> Resposta dada: Operação excedeu o tempo de avaliação permitido"), out);
        assertTrue(out.contains("grade of 0"), out);
    }

    @Test
    void folderGetsReportsInsideAndGlobalLog() throws Exception {
        write("subs/alice_1.scm", PARTIAL);
        write("subs/Bob_2.scm", REFERENCE);
        // A full address before _3 keeps its own domain.
        write("subs/carol@school.example_3.scm", PARTIAL);
        // notes.txt is not .scm and yields no row: the expected log has only three.
        write("subs/notes.txt", REFERENCE);
        // Report names embed the grade, so files left from an earlier run are removed first;
        // otherwise a stale file would satisfy the isFile check.
        for (String report : new String[] { "alice@university.example_40_", "bob@university.example_100_", "carol@school.example_40_" })
            Files.deleteIfExists(Paths.get("subs", report + ".log"));
        run("autoteste1", "subs");
        assertTrue(read("subs/alice@university.example_40_.log").startsWith("A sua nota é de : 40/100"));
        assertTrue(read("subs/bob@university.example_100_.log").startsWith("A sua nota é de : 100/100"));
        assertTrue(new File("subs/carol@school.example_40_.log").isFile());
        // Each global log row is address, total, then each question's score in question-file
        // order, e.g. bob 100;40;30;30. Sets are compared because row order isn't fixed.
        assertEquals(new HashSet<>(Arrays.asList("alice@university.example;40;40;0;0",
                "bob@university.example;100;40;30;30", "carol@school.example;40;40;0;0")), new HashSet<>(Files.readAllLines(Paths.get("subs.log"))));
    }

    @Test
    void fileGetsReportBesideIt() throws Exception {
        // For a single file the global log is the file path plus ".log", while a folder gets its
        // name plus ".log", like subs.log.
        String file = write("single/dan_1.scm", PARTIAL).toAbsolutePath().toString();
        Files.deleteIfExists(Paths.get("single/dan@university.example_40_.log"));
        run("autoteste1", file);
        assertTrue(read("single/dan@university.example_40_.log").contains("-> Resposta dada: 63"));
        assertEquals(List.of("dan@university.example;40;40;0;0"), Files.readAllLines(Paths.get(file + ".log")));
    }

    @Test
    void evaluationLogIsSummedUp() throws Exception {
        // ana has two autoteste2 rows (70 and 90) yet the expected count is 1. rui has none and
        // gets 0, so the summary counts tests taken per student rather than summing grades.
        write("EvaluationLog.csv", "ana@university.example;autoteste1;N/A;40\nrui@university.example;autoteste1;N/A;100\n"
                + "ana@university.example;autoteste2;N/A;70\nana@university.example;autoteste2;N/A;90\n");
        run("EvaluationLog.csv");
        List<String> rows = Files.readAllLines(Paths.get("AutoEvaluation.csv"));
        assertEquals("Nome;autoteste1;autoteste2;Total", rows.get(0));
        assertEquals(new HashSet<>(Arrays.asList("ana@university.example;1;1;2", "rui@university.example;1;0;1")),
                new HashSet<>(rows.subList(1, rows.size())));
    }

    // free ports, so that a running stubs/mail-server doesn't stand in the way
    static GreenMail mailServer() {
        // dynamicPort picks free ports. The system properties then carry those ports, the host and
        // the password to the code under test.
        GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.IMAPS }));
        greenMail.start();
        System.setProperty("mail.imaps.host", "localhost");
        System.setProperty("mail.imaps.port", "" + greenMail.getImaps().getPort());
        System.setProperty("mail.imaps.ssl.trust", "localhost");
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", "" + greenMail.getSmtp().getPort());
        System.setProperty("mail.password", "segredo");
        greenMail.setUser("grader@university.example", "grader", "segredo");
        greenMail.setUser("grader-smtp@localhost", "grader@university.example", "segredo");
        return greenMail;
    }

    /**
     * The first message whose first To recipient equals address is returned, or null if none
     * matches. Each message is assumed to have a To recipient.
     */
    static MimeMessage receivedBy(GreenMail greenMail, String address) throws Exception {
        for (MimeMessage message : greenMail.getReceivedMessages())
            if (message.getRecipients(Message.RecipientType.TO)[0].toString().equals(address))
                return message;
        return null;
    }

    @Test
    void mailedSubmissionsAreGradedLoggedAndAnswered() throws Exception {
        GreenMail greenMail = mailServer();
        ServerSetup smtp = greenMail.getSmtp().getServerSetup();
        try {
            // Only AutoTeste1 should be graded, and the reply subject comes back lowercased as
            // autoteste1. Trabalho is rejected as not an AutoTeste mail, and autoteste../1 is
            // rejected as a bad index, so neither Trabalho nor autoteste../1 adds a log line.
            GreenMailUtil.sendTextEmail("grader@university.example", "alice@university.example", "AutoTeste1", PARTIAL, smtp);
            GreenMailUtil.sendTextEmail("grader@university.example", "bob@university.example", "Trabalho", REFERENCE, smtp);
            GreenMailUtil.sendTextEmail("grader@university.example", "carol@university.example", "autoteste../1", REFERENCE, smtp);
            // With no arguments, main processes the mailbox.
            String out = run();
            assertTrue(out.contains("Not an AutoTeste* email"), out);
            assertTrue(out.contains("Invalid test index in subject: autoteste../1"), out);
            List<String> log = Files.readAllLines(Paths.get("EvaluationLog.csv"));
            assertEquals(1, log.size());
            assertTrue(log.get(0).startsWith("alice@university.example;autoteste1;") && log.get(0).endsWith(";40"), log.get(0));
            MimeMessage reply = receivedBy(greenMail, "alice@university.example");
            assertEquals("autoteste1", reply.getSubject());
            // The body is quoted-printable, so é appears as its UTF-8 bytes =C3=A9.
            assertTrue(GreenMailUtil.getBody(reply).contains("A sua nota =C3=A9 de : 40/100"), GreenMailUtil.getBody(reply));
            assertNull(receivedBy(greenMail, "bob@university.example"));
        } finally {
            greenMail.stop();
        }
    }

    @Test
    void globalResultIsMailed() throws Exception {
        GreenMail greenMail = mailServer();
        try {
            write("mailed/alice_1.scm", PARTIAL);
            run("autoteste1", "mailed", "teacher@university.example");
            MimeMessage message = receivedBy(greenMail, "teacher@university.example");
            // The Java literal "\\" is a single backslash, which joins the test name and the
            // folder.
            assertEquals("Relatório da prova autoteste1\\mailed", message.getSubject());
            // The mailed body is the folder's global log.
            assertEquals(read("mailed.log").trim(), message.getContent().toString().trim());
        } finally {
            greenMail.stop();
        }
    }
}
