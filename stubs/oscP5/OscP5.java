// Stand-in for oscP5.OscP5 (the oscP5 library, which no registry here serves): it holds the
// sketch's listening port open and sends OSC messages over UDP, the OSC encoding and the UDP
// sending handed to JavaOSC. The sketch handles no incoming message, so none is dispatched.
package oscP5;

import java.io.IOException;

import com.illposed.osc.OSCSerializeException;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;

import netP5.NetAddress;

public class OscP5 {

  OSCPortIn entree;

  public OscP5(Object parent, int port) {
    try {
      entree = new OSCPortIn(port);
    } catch (IOException e) {
      System.err.println("OscP5 : le port " + port + " ne peut pas être ouvert : " + e);
    }
  }

  public void send(OscMessage message, NetAddress address) {
    try {
      OSCPortOut sortie = new OSCPortOut(address.adresse);
      sortie.send(message.versJavaOsc());
      sortie.close();
    } catch (IOException | OSCSerializeException e) {
      System.err.println("OscP5 : envoi de " + message.adresse + " impossible : " + e);
    }
  }
}
