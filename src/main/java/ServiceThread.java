/*
 * Grades .scm submissions through Exam and reports the results to files, the console or mail,
 * choosing the path in main from the argument count and from a "review" or "evaluate" keyword in
 * the third or fourth argument. Given a folder, it grades every .scm file with an underscore in
 * its name, writes one report per student and adds one semicolon-separated line per student to a
 * folder-level log, which can then be mailed. With one argument it rebuilds a summary table from
 * EvaluationLog.csv. With none it grades unread INBOX mail whose subject contains "autoteste" and
 * mails each report back. Every grading path sets the same Exam fields before RunExam and reads
 * Grade, Questions or GetReport only after it.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.FlagTerm;

public class ServiceThread {

	/**
	 * args[0] names the test and args[1] is a folder or a single file. The keyword check on
	 * args[2] runs before the one on args[3], so "t1 dir me review" first stores "me" as the
	 * recipient and then goes to minimalRunTest, which drops it.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length >= 2) {
			String testName = args[0]; //autotest(n) (name)
			String folderName = args[1]; //path to folder or to file
			String email = null; //optional, address that receives the global result

			//minimal review running (minimal formated output)
			if (args.length >= 3) {
				// Any third argument other than the two keywords is taken as the address that
				// receives the global log.
				if (args[2].equals("review")) {
					System.out.print("testExam called with inputs: ");
					for (int i = 0; i < args.length; i++) {
						System.out.print("(" + i + ")[" + args[i] + "] ");
					}
					System.out.println("");
					minimalRunTest(args);
					return;
				} else if (args[2].equals("evaluate")) {
					minimalEval(args);
					return;
				} else
					email = args[2];
			}
			// A fourth argument lets a recipient and a mode be given together, but both minimal
			// paths ignore the recipient.
			if (args.length >= 4) {
				if (args[3].equals("review")) {
					System.out.print("testExam called with inputs: ");
					for (int i = 0; i < args.length; i++) {
						System.out.print("(" + i + ")[" + args[i] + "] ");
					}
					System.out.println("");
					minimalRunTest(args);
					return;
				} else if (args[3].equals("evaluate")) {
					minimalEval(args);
					return;
				}
			}

			// logging
			System.out.print("testExam called with inputs: ");
			for (int i = 0; i < args.length; i++) {
				System.out.print("(" + i + ")[" + args[i] + "] ");
			}
			System.out.println("");

			File folder = new File(folderName);
			// A single file goes to runTest with the same arguments, so a third argument there
			// still means a recipient.
			if (folder.isFile()) {
				runTest(args);
				return;
			}
			File[] listOfFiles = folder.listFiles();

			BufferedWriter examGlobal = null;

			try {
				// The global log sits beside the folder, so "subs" gives "subs.log". FileWriter
				// without append replaces the file on every run.
				examGlobal = new BufferedWriter(new FileWriter(folderName + ".log"));

				for (int i = 0; i < listOfFiles.length; i++) {
					// The underscore is required because the user is taken from the text before
					// the first one.
					if (listOfFiles[i].getName().endsWith(".scm") && listOfFiles[i].getName().contains("_")) {
						System.out.println("Got content. Evaluating...");
						String content = new String(Files.readAllBytes(listOfFiles[i].toPath()), StandardCharsets.UTF_8);
						String subject = testName;
						String user = "";
						if (!listOfFiles[i].getName().contains("@"))
							user = listOfFiles[i].getName().substring(0, listOfFiles[i].getName().indexOf("_")) + "@university.example";
						else
							user = listOfFiles[i].getName().substring(0, listOfFiles[i].getName().indexOf("_"));
						user = user.toLowerCase();
						// Files carry no receipt time, unlike mail submissions.
						String submissionDate = "N/A";
						Exam e = new Exam();
						e.SubmitedValue = content;
						e.Subject = subject;
						e.User = user;
						e.SubmissionDate = submissionDate;
						// Both names come from the test name, so "autoteste3" gives
						// "autoteste3.scm" and "autoteste3.csv".
						e.AutotestFilename = testName + ".scm";
						e.CSVFilename = testName + ".csv";
						e.RunExam();

						BufferedWriter local = null;
						try {
							// The report is named user_grade_.log inside the folder. If writing it
							// fails, the trace is printed and the global line below is still
							// written.
							local = new BufferedWriter(new FileWriter(folderName + File.separator + user + "_" + e.Grade + "_.log"));
							local.write(e.GetReport());
							local.close();
						} catch (IOException exc) {
							exc.printStackTrace();
						}

						// The line holds the user, the grade, then one column per question: its
						// Value if correct, else 0. With values 2 and 3 and only the first one
						// correct, the line is "user;G;2;0".
						examGlobal.write(e.User + ";" + e.Grade);
						for (int a = 0; a < e.Questions.size(); a++) {
							examGlobal.write(";" + (e.Questions.get(a).IsCorrect ? e.Questions.get(a).Value : 0));
						}
						examGlobal.newLine();
						// The flush after each student keeps earlier lines on disk if a later
						// submission throws.
						examGlobal.flush();

					}
				}

				examGlobal.close();
				if (email != null) {
					// The subject joins the test and folder with a backslash, and the body is the
					// whole log.
					SendGlobalResult(email, testName + "\\" + folderName, folderName + ".log");
				}
			} catch (IOException exc) {
				exc.printStackTrace();
			}

		} else {
			// With fewer than two arguments, one argument (whatever its value) rebuilds the
			// summary and none processes the mailbox.
			if (args.length == 1) {
				UpdatePrettyLog();
			} else {
				EmailEval();
			}

		}
	}

	/**
	 * Grades one file. Unlike the folder loop, it does not check for the underscore, so the name
	 * must contain one or substring throws. The global log is fileName plus ".log".
	 */
	public static void runTest(String[] args) throws IOException {
		if (args.length >= 2) {
			String testID = args[0]; //name of the test
			String fileName = args[1]; //path to file
			String email = null; //optional, address that receives the global result

			if (args.length >= 3) {
				email = args[2];
			}

			File file = new File(fileName);
			// getAbsoluteFile is needed because a bare relative name has no parent of its own, and
			// the report is written in that directory.
			String filePath = file.getAbsoluteFile().getParent();

			BufferedWriter examGlobal = null;

			try {
				examGlobal = new BufferedWriter(new FileWriter(fileName + ".log"));

				// For a file that does not end in .scm, the log is left empty and is still mailed
				// if a recipient was given.
				if (file.getName().endsWith(".scm")) {
					System.out.println("Got content. Evaluating...");
					String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
					String subject = testID;
					String user = "";
					if (!file.getName().contains("@"))
						user = file.getName().substring(0, file.getName().indexOf("_")) + "@university.example";
					else
						user = file.getName().substring(0, file.getName().indexOf("_"));
					user = user.toLowerCase();
					String submissionDate = "N/A";
					Exam e = new Exam();
					e.SubmitedValue = content;
					e.Subject = subject;
					e.User = user;
					e.SubmissionDate = submissionDate;
					e.AutotestFilename = testID + ".scm";
					e.CSVFilename = testID + ".csv";
					e.RunExam();

					BufferedWriter local = null;
					try {
						local = new BufferedWriter(new FileWriter(filePath + File.separator + user + "_" + e.Grade + "_.log"));
						local.write(e.GetReport());
						local.close();
					} catch (IOException exc) {
						exc.printStackTrace();
					}

					examGlobal.write(e.User + ";" + e.Grade);
					for (int a = 0; a < e.Questions.size(); a++) {
						examGlobal.write(";" + (e.Questions.get(a).IsCorrect ? e.Questions.get(a).Value : 0));
					}
					examGlobal.newLine();
				}

				examGlobal.close();
				if (email != null) {
					SendGlobalResult(email, testID + "\\" + fileName, fileName + ".log");
				}
			} catch (IOException exc) {
				exc.printStackTrace();
			}

		} else {
			if (args.length == 1) {
				UpdatePrettyLog();
			} else {
				EmailEval();
			}

		}
	}

	/**
	 * Writes no files and sends no mail. It prints only the grade with no newline, so standard
	 * output holds just that value.
	 */
	public static void minimalEval(String[] args) throws IOException {
		if (args.length >= 2) {
			String testID = args[0]; //name of the test
			String fileName = args[1]; //path to file

			File file = new File(fileName);

			try {
				if (file.getName().endsWith(".scm")) {
					String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
					String subject = testID;
					String submissionDate = "N/A";
					String user = "";
					if (!file.getName().contains("@"))
						user = file.getName().substring(0, file.getName().indexOf("_")) + "@university.example";
					else
						user = file.getName().substring(0, file.getName().indexOf("_"));
					user = user.toLowerCase();

					Exam e = new Exam();
					e.SubmitedValue = content;
					e.Subject = subject;
					e.User = user;
					e.SubmissionDate = submissionDate;
					e.AutotestFilename = testID + ".scm";
					e.CSVFilename = testID + ".csv";
					e.RunExam();

					System.out.print(e.Grade);
				}
			} catch (IOException exc) {
				exc.printStackTrace();
			}

		}
	}

	/**
	 * Console-only grading that prints the grade and the full report and writes no log files.
	 */
	public static void minimalRunTest(String[] args) throws IOException {
		if (args.length >= 2) {
			String testID = args[0]; //name of the test
			String fileName = args[1]; //path to file

			File file = new File(fileName);

			try {
				if (file.getName().endsWith(".scm")) {
					System.out.println("Got content. Evaluating...");
					String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
					String subject = testID;
					String submissionDate = "N/A";
					String user = "";
					if (!file.getName().contains("@"))
						user = file.getName().substring(0, file.getName().indexOf("_")) + "@university.example";
					else
						user = file.getName().substring(0, file.getName().indexOf("_"));
					user = user.toLowerCase();

					Exam e = new Exam();
					e.SubmitedValue = content;
					e.Subject = subject;
					e.User = user;
					e.SubmissionDate = submissionDate;
					e.AutotestFilename = testID + ".scm";
					e.CSVFilename = testID + ".csv";
					System.out.println("Running exam...");
					e.RunExam();
					System.out.println("Student " + user + " ended the exame with a grade of " + e.Grade);
					System.out.println("Report: " + e.GetReport());
				}
			} catch (IOException exc) {
				exc.printStackTrace();
			}

		} else {
			if (args.length == 1) {
				UpdatePrettyLog();
			} else {
				EmailEval();
			}

		}
	}

	/**
	 * Connects over IMAPS. Host, user and password come from system properties, with built-in
	 * defaults when those are not set.
	 */
	private static void EmailEval() {
		// System properties act as defaults here, so -D settings reach the session without being
		// copied.
		Properties props = new Properties(System.getProperties());
		props.setProperty("mail.store.protocol", "imaps");
		try {
			Session session = Session.getInstance(props, null);
			Store store = session.getStore();
			store.connect(props.getProperty("mail.imaps.host", "mail.university.example"), props.getProperty("mail.imaps.user", "grader"), props.getProperty("mail.password", "PASSWORD_PLACEHOLDER"));
			Folder inbox = store.getFolder("INBOX");
			System.out.println("Opened grader@university.example mail");
			inbox.open(Folder.READ_WRITE);
			Flags seen = new Flags(Flags.Flag.SEEN);
			// The search keeps only messages whose SEEN flag is false.
			FlagTerm unseenFlagTerm = new FlagTerm(seen, false);
			Message messages[] = inbox.search(unseenFlagTerm);
			System.out.println("Fetched messages");
			for (Message message : messages) {
				if (message != null && message.getSubject() != null) {
					String subject = message.getSubject();
					// The subject is lowercased so that "AutoTeste3" matches the keyword and
					// yields the test index.
					subject = subject.toLowerCase();
					System.out.println("Mail with subject: " + subject);
					if (subject.contains("autoteste")) {
						Object msgContent = message.getContent();
						String content = "";
						// All text/plain parts are joined in order. The HTML entity replacements
						// run on the whole joined text after each part.
						if (msgContent instanceof Multipart) {
							Multipart multipart = (Multipart) msgContent;

							for (int j = 0; j < multipart.getCount(); j++) {
								BodyPart bodyPart = multipart.getBodyPart(j);
								String type = bodyPart.getContentType();
								if (type.contains("text/plain")) {
									content = content + getText(bodyPart);
									content = content.replace("&gt;", ">");
									content = content.replace("&lt;", "<");
									content = content.replace("&quot;", "\"");
								}
							}

						} else
							content = message.getContent().toString();
						System.out.println("Got content. Evaluating...");
						Exam e = new Exam();
						e.SubmitedValue = content;
						e.Subject = subject;
						// The regex strips everything up to "<" and from ">", so "Name <a@b>"
						// becomes "a@b". A bare address has neither mark and passes unchanged.
						e.User = message.getFrom()[0].toString().replaceAll(".*\\<|\\>.*", "");
						e.SubmissionDate = message.getReceivedDate().toString();
						// test index follows the "autoteste" keyword in the subject
						String index = subject.substring(subject.indexOf("autoteste") + 9, subject.length());
						// An index with a slash or backslash is skipped, so the file names built
						// below have no directory part.
						if (index.indexOf('/') >= 0 || index.indexOf('\\') >= 0) {
							System.out.println("Invalid test index in subject: " + subject);
							continue;
						}
						e.AutotestFilename = "autoteste" + index + ".scm";
						e.CSVFilename = "autoteste" + index + ".csv";
						e.RunExam();
						// Fields 0 and 1 (user and lowercased subject) are what UpdatePrettyLog
						// reads later.
						WriteLog(e.User + ";" + subject + ";" + e.SubmissionDate + ";" + e.Grade);
						System.out.println("CONTENT:" + e.GetReport());
						SendResult(e);
					} else {
						System.out.println("Not an AutoTeste* email");
					}

				}

			}
			inbox.close(false);
			store.close();
		} catch (Exception mex) {
			mex.printStackTrace();
			System.exit(-1);
		}

	}

	/**
	 * Opens EvaluationLog.csv in append mode on each call and closes it again, so each grading
	 * adds exactly one line.
	 */
	private static void WriteLog(String text) {
		try {
			System.out.println("Writting to log file EvaluationLog.csv");
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("EvaluationLog.csv", true)));
			out.println(text);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts submissions, not scores: columns are the distinct subjects containing "autoteste", in
	 * first-seen order, and a cell is 1 if the student has any line with that subject. From
	 * "a;autoteste1", "a;autoteste2" and "b;autoteste1" it writes the header
	 * "Nome;autoteste1;autoteste2;Total" and the rows "a;1;1;2" and "b;1;0;1". Rows come from a
	 * HashMap, so their order is not fixed.
	 */
	private static void UpdatePrettyLog() throws IOException {

		// AutoEvaluation.csv is rebuilt from scratch each time.
		PrintWriter write = new PrintWriter(new BufferedWriter(new FileWriter("AutoEvaluation.csv", false)));

		InputStream fis = new FileInputStream("EvaluationLog.csv");
		InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));
		BufferedReader reader = new BufferedReader(isr);

		List<String> testes = new ArrayList<String>();
		Map<String, List<String>> resultados = new HashMap<String, List<String>>();
		String line = reader.readLine();
		while (line != null) {
			// Every log line needs at least two fields, or reading tokens[1] throws.
			String[] tokens = line.split(";");
			if (!testes.contains(tokens[1]) && tokens[1].contains("autoteste"))
				testes.add(tokens[1]);
			if (resultados.containsKey(tokens[0])) {
				// Copying the list and replacing it amounts to appending the subject to the
				// student's list, duplicates included.
				List<String> temp = new ArrayList<String>(resultados.get(tokens[0]));
				temp.add(tokens[1]);
				resultados.replace(tokens[0], temp);
			} else {
				List<String> temp = new ArrayList<String>();
				temp.add(tokens[1]);
				resultados.put(tokens[0], temp);
			}

			line = reader.readLine();
		}

		write.print("Nome;");
		for (String test : testes) {
			write.print(test + ";");
		}
		write.print("Total");
		write.println();
		for (String student : resultados.keySet()) {
			write.print(student);
			write.print(";");
			int total = 0;
			for (String test : testes) {

				if (resultados.get(student).contains(test)) {
					write.print("1");
					total++;
				} else {
					write.print("0");
				}
				write.print(";");
			}

			write.print(total);
			write.println();

		}
		write.close();
		reader.close();
	}

	/**
	 * Logs in to SMTP with credentials from system properties, or defaults if unset, and mails the
	 * log file read as UTF-8. A failure to read the file reaches main's IOException handler. A
	 * MessagingException is rethrown unchecked and is not caught there.
	 */
	private static void SendGlobalResult(String email, String test, String fileName) throws IOException {
		final String username = System.getProperty("mail.smtp.user", "grader@university.example");
		final String password = System.getProperty("mail.password", "PASSWORD_PLACEHOLDER");

		Properties props = new Properties(System.getProperties());
		// put stores its own value over the defaults. The host still prefers a -D setting and
		// falls back to the built-in name.
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.host", props.getProperty("mail.smtp.host", "smtp.university.example"));
		System.out.println("Sending Email Response");
		Session session = Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password);
			}
		});

		try {

			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress("grader@university.example"));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email));
			message.setSubject("Relatório da prova " + test);
			String result = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
			message.setText(result);
			Transport.send(message);
			System.out.println("Done");
		} catch (MessagingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replies to the extracted sender with the lowercased subject and the report. A send failure
	 * becomes a RuntimeException, which EmailEval's handler turns into exit -1.
	 */
	private static void SendResult(Exam exam) {
		final String username = System.getProperty("mail.smtp.user", "grader");
		final String password = System.getProperty("mail.password", "PASSWORD_PLACEHOLDER");

		Properties props = new Properties(System.getProperties());
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.host", props.getProperty("mail.smtp.host", "smtp.university.example"));
		System.out.println("Sending Email Response");
		Session session = Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, password);
			}
		});

		try {

			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress("grader"));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(exam.User));
			message.setSubject(exam.Subject);
			message.setText(exam.GetReport());
			Transport.send(message);
			System.out.println("Done");
		} catch (MessagingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String getText(Part p) throws MessagingException, IOException {
		if (p.isMimeType("text/*")) {
			return (String) p.getContent();

		}

		if (p.isMimeType("multipart/alternative")) {
			// prefer html text over plain text
			Multipart mp = (Multipart) p.getContent();
			String text = null;
			for (int i = 0; i < mp.getCount(); i++) {
				Part bp = mp.getBodyPart(i);
				if (bp.isMimeType("text/plain")) {
					if (text == null)
						text = getText(bp);
					continue;
				} else if (bp.isMimeType("text/html")) {
					String s = getText(bp);
					if (s != null)
						return s;
				} else {
					// Inside an alternative, the first part that is neither plain nor HTML decides
					// the result at once, even if that result is null.
					return getText(bp);
				}
			}
			return text;
		} else if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				String s = getText(mp.getBodyPart(i));
				if (s != null)
					return s;
			}
		}

		// Returns null for parts that are neither text nor multipart.
		return null;
	}

}
