/**
 * Holds only a command and its point value, as Question does.
 */
public class MockQuestion {
    public String Command;
    public int Value;
    
}
