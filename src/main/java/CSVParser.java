/*
 * Reads a question file into Questions, one Question per line. Each line is split at its last ';'
 * into the command text and an integer point value, and lines with no ';' are skipped.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class CSVParser {

    public ArrayList<Question> Questions = new ArrayList<>();

    // one question a line: the Scheme expression, ';', and the question's value in points
    public void ParseCommands(String filename){
        try {
            for (String line : Files.readAllLines(Paths.get(filename), StandardCharsets.UTF_8)) {
                // Using the last ';' lets the command itself contain ';'.
                int separator = line.lastIndexOf(';');
                if (separator < 0)
                    continue;
                Question q = new Question();
                q.Command = line.substring(0, separator);
                // A value that isn't an integer throws NumberFormatException, which the
                // IOException handler does not catch.
                q.Value = Integer.parseInt(line.substring(separator + 1).trim());
                Questions.add(q);
            }
        } catch (IOException e) {
            // All lines are read before the loop, so a read failure adds no questions.
            e.printStackTrace();
        }
    }
}
