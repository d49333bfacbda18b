/**
 * Checked exception with only a no-argument constructor, so it carries no message.
 */
public class ResourceException extends Exception { 
    public ResourceException(){}
}
