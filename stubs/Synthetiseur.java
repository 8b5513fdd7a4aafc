// Stand-in for the sound synthesizer that the sketch plays to, another program that is not part
// of this project: it listens on UDP 57120 and prints each OSC message that it receives on one
// line, its address then its arguments, such as "/mode 5". Start: java -cp target/ga.jar Synthetiseur
import com.illposed.osc.MessageSelector;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCMessageEvent;
import com.illposed.osc.transport.OSCPortIn;

public class Synthetiseur {

  public static void main(String[] args) throws Exception {
    OSCPortIn entree = new OSCPortIn(57120);
    entree.getDispatcher().addListener(new MessageSelector() {
      public boolean isInfoRequired() {
        return false;
      }

      public boolean matches(OSCMessageEvent event) {
        return true;
      }
    }, event -> {
      OSCMessage message = event.getMessage();
      StringBuilder ligne = new StringBuilder(message.getAddress());
      for (Object argument : message.getArguments()) {
        ligne.append(' ').append(argument);
      }
      System.out.println(ligne);
    });
    entree.setDaemonListener(false);
    entree.startListening();
    System.out.println("synthétiseur (stand-in) : écoute OSC sur le port 57120");
  }
}
