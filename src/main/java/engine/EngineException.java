package engine;

/**
 * Unchecked error raised by the engine when a resource can't be loaded or parsed.
 */
public class EngineException extends RuntimeException {

   /**
    * Unchecked, so load failures propagate without throws clauses.
    */
   public EngineException() {
   }

   public EngineException(String message) {
      super(message);
   }

}
