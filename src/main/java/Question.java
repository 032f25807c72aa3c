/*
 * Scores one test case by running a Scheme command twice, once against the reference file and once
 * against the submitted file, then comparing their trimmed outputs. RunCommand starts the process,
 * polls it for up to 10 seconds while draining stdout, and returns the collected text or a failure
 * message. RunQuestion rewrites Command, so calling it a second time escapes the quotes again.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class Question {
    
    public String Name ; 
    public String Command ;
    public String FileContent ; 
    public int Value;
    public boolean IsCorrect = false;
    
    public String Answer;
    public String CorrectAnswer;
    public String CorrectCommand;   
    public String SubmitedCommand;     
    
    public int  RunQuestion(String filename, String autotest){        
                
        // Escapes double quotes so the expression can sit inside a quoted argument, e.g. (display
        // "a") becomes (display \"a\").
        Command = Command.replace("\"", "\\\"");            
        CorrectCommand =  "MzScheme.exe -fe \"" + autotest + "\"" + " \"" + Command + "\" -mv" ;  
        SubmitedCommand =  "MzScheme.exe -fe \"" + filename  + "\"" + " \"" + Command + "\" -mv" ;         
        
        // Trimming stops the newline that RunCommand adds after every line from affecting the
        // comparison.
        CorrectAnswer = RunCommand(CorrectCommand).trim();
        
        Answer = RunCommand( SubmitedCommand).trim();
                
        // IsCorrect is only ever set to true here and is never reset.
        if(Answer.equals(CorrectAnswer)){
            IsCorrect = true;
            return Value ;               
        }else
            return 0;
    }
    
    
    /**
     * exitValue throws IllegalThreadStateException while the process is still running.
     */
    public static boolean isAlive( Process p ) {
        try
        {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }
    
    public static String RunCommand(String Command){
        
        StringBuffer output = new StringBuffer();   
        Process p;
        
        try {
            
            p = Runtime.getRuntime().exec(Command) ;              
            
            long now = System.currentTimeMillis();
            long timeoutInMillis = 10000L;
            long finish = now + timeoutInMillis;
            InputStream stdout = p.getInputStream();
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            // Polls every 10 ms until the process exits or the deadline passes.
            while ( isAlive( p )  && (System.currentTimeMillis() < finish) )
            {
                read.write(stdout.readNBytes(stdout.available())); // keeps the pipe from filling up
                Thread.sleep( 10 );
            }
           
            InputStream returnValue ;
            
            if ( isAlive(p) )
            {  
                // Adding the current time makes two timed-out runs differ, so a timeout never
                // counts as a correct answer.
                String failedResult = "Operação excedeu o tempo de avaliação permitido " +  new Date().getTime();
                returnValue = new ByteArrayInputStream(failedResult.getBytes(StandardCharsets.UTF_8)) ;        
                p.destroyForcibly();
            }  
            else 
                returnValue = new SequenceInputStream(new ByteArrayInputStream(read.toByteArray()), stdout);
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(returnValue));
            String line = "";    
            
            while ((line = reader.readLine())!= null) {
            	output.append(line + "\n");

            }

        } catch (Exception e) {
        	output.append(e.getMessage() + " " + System.nanoTime() + "\n"); // two failed runs never give equal answers
            e.printStackTrace();
        } 
                
        return output.toString(); 
    }
        
}
