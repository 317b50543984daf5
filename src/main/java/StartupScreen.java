/*
 * Guards startup: it reads two stored stamps from a record-store file, runs a platform check,
 * writes the stamps back, and only then calls onVerified, which the engine overrides to start the
 * game. Any failed step or exception shows a form whose commands either exit or open a link built
 * from strings and then exit.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class StartupScreen extends BaseMidlet implements CommandListener
{
   private Form form;
   private Command exitCommand;
   private Command moreCommand;

   /**
    * The stamp file name, kept as bytes and turned into a new String at each use.
    */
   private static final byte[] dataFileName =
   {
      'r', 's', 'm', 'i', 'd', 'a', 't', 'a', '.', 'b', 'i', 'n'
   };
   /**
    * Index 0 holds the current time, and indexes 1 and 2 hold the stored values, all kept
    * XOR-masked with the same constant.
    */
   private static final long stampKeys[] = new long[3];

   private void showForm()
   {
      // The form is built once and shown again on later calls.
      if (form == null)
      {
         form = new Form(Strings.get(113));

         form.addCommand(exitCommand = new Command(Strings.get(114),
               Command.EXIT, 0));

         form.addCommand(moreCommand = new Command(Strings.get(115),
               Command.OK, 0));

         form.setCommandListener(this);

         // add a message
         form.append(Strings.format(112, Strings.get(104)));
      }

      GameView.getInstance().showDisplayable(form);

   }

   protected final void onStart() throws Exception
   {
      try
      {
         readStamps();

         // Stamps are written only when the platform check passes, and onVerified runs only when
         // the write succeeds.
         if (checkPlatform() && writeStamps())
         {
            onVerified();
            return;
         }
      }
      catch (Exception ex)
      {
      }

      // any failed check ends up on the form
      showForm();
   }

   public final void commandAction(Command command, Displayable screen)
   {
      if (screen == form)
      {
         if (command == exitCommand)
            notifyDestroyed();

         if (command == moreCommand)
         {
            try
            {
               // The app exits after the request whether or not the platform could open the link.
               platformRequest(Strings.get(104) + "/" + Strings.get(105));
            }
            catch (ConnectionNotFoundException ex1)
            {
            }

            notifyDestroyed();
         }
      }
   }

   protected void onVerified() throws Exception
   {
   }

   private boolean readStamps()
   {
      try
      {
         stampKeys[0] = 0x784CDF468E6EA65DL ^ System.currentTimeMillis();

         // read in the saved time stamp from the rms data file
         if (GameEngine.getFileRoot().hasEntry(new String(dataFileName)))
         {
            LittleEndianInputStream openInput = GameEngine.getFileRoot().openInput(new String(dataFileName));
            stampKeys[1] = 0x784CDF468E6EA65DL ^ openInput.readLong();
            stampKeys[2] = 0x784CDF468E6EA65DL ^ openInput.readLong();
            openInput.close();

            return true;
         }

         // Without a stored file both stored slots start as the current time.
         stampKeys[2] = stampKeys[1] = stampKeys[0];
      }
      catch (IOException ex)
      {

      }

      return false;
   }

   private boolean writeStamps()
   {
      try
      {
         // write out 2 time stamps to the rms file, encoded with the key
         DataWriter openOutput = GameEngine.getFileRoot().openOutput(new String(dataFileName));
         // Masking on read and on write cancel out, so the file's first value carries over
         // unchanged and its second becomes the current time.
         openOutput.writeLong(stampKeys[1] ^ 0x784CDF468E6EA65DL);
         openOutput.writeLong(stampKeys[0] ^ 0x784CDF468E6EA65DL);
         openOutput.close();

         return true;
      }
      catch (IOException ex)
      {

      }

      return false;
   }

   private boolean checkPlatform()
   {
      return true;
   }
}
