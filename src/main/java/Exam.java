/*
 * Grades a submitted program. RunExam writes the submission to temp.scm, builds the question list
 * by parsing CSVFilename with CSVParser, and adds each question's score to Grade. GetReport then
 * turns that grade and each question's commands, expected and given answers into a Portuguese
 * text, with the submission appended. RunExam must run before GetReport for the report to show
 * results. If writing the temporary file fails, RunExam returns early with Grade at 0 and the
 * question list untouched.
 */
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Exam {
    
    public ArrayList<Question> Questions = new ArrayList<>();
    public int Grade = 0 ;
    public String SubmitedValue ;
    public String AutotestFilename;
    public String CSVFilename;
    public String User;
    public String Subject;
    public String SubmissionDate;
    
    public void RunExam(){        
        // Reset so that a repeated run does not add to the previous total.
        Grade = 0 ;
        // Relative path, so the file lands in the working directory and is overwritten on each
        // run.
        String filename = "temp.scm";
        
        try {
            PrintWriter writer = new PrintWriter(filename, "UTF-8");
            writer.print(SubmitedValue);
            writer.close();
        } catch (FileNotFoundException e) {
             e.printStackTrace();
             return;
        } catch (UnsupportedEncodingException e) {  
            e.printStackTrace();
            return;
        }
        
        CSVParser csvParser = new CSVParser();
        csvParser.ParseCommands(CSVFilename);
        // Replaces the list, so questions added earlier through AddQuestion are not graded.
        Questions = new ArrayList<>(csvParser.Questions);
        
        for(int i=0; i < Questions.size(); i++){
            // Each call returns either the question's Value or 0, so Grade is the sum of the
            // Values of the matching questions.
            Grade +=  Questions.get(i).RunQuestion(filename, AutotestFilename);
        }
        
    }
    
    public String GetReport(){
        
        String result ="";
        
        // The total is printed over 100 whatever the question Values add up to.
        result = result + "A sua nota é de : " + Grade + "/100\n\n";
        
        result = result + "Relatório de avaliação : \n\n";
        
        for(int i=0; i < Questions.size(); i++){
            
            Question q = Questions.get(i);
            
            result = result +  "\n-Teste nº" + (i+1) + ":\n";
            
            result = result + "-> Pergunta: " + q.Command + "\n";
            
            result = result +  "-> Comando1: " + q.SubmitedCommand + "\n";
            
            result = result +  "-> Comando2: " + q.CorrectCommand +"\n";
            
            // A question worth 20 shows 20/20 when its answer matched and 0/20 otherwise.
            result = result + "-> Cotação da pergunta: " + (q.IsCorrect ? q.Value: 0) + "/" + q.Value +"\n";
            
            result = result + "-> Resposta esperada: " + q.CorrectAnswer + "\n";

            result = result + "-> Resposta dada: " + q.Answer + "\n";
            
            result = result + "\n";
        }
        
        result = result + ("\n\n NOTA: Se tiver dúvidas ou algum problema quanto ao conteúdo deste e-mail, não deve responder a este e-mail. Contacte um dos docentes da disciplina.");
        result = result + ("\n\n;------- A SUA SUBMISSÃO -------"  + " \n\n");
        result = result + (SubmitedValue);
        result = result + "\n\n;------- FIM DA SUA SUBMISSÃO -------";
        
        return result;
    } 
    
    public void AddQuestion(Question q){
        Questions.add(q) ;
    }
}
