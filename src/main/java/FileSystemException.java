import java.io.IOException;

/**
 * An error of the file system nodes, with a code telling which operation failed.
 */
public class FileSystemException extends IOException
{
   private final int errorCode;

   public FileSystemException(int code)
   {
      super();
      errorCode = code;
   }

   public FileSystemException(Exception cause, int code)
   {
      // keep the message of the cause so that it can be shown to the user
      super(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
      errorCode = code;
   }

   public final int getErrorCode()
   {
      return errorCode;
   }
}
