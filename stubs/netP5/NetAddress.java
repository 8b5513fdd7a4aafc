// Stand-in for netP5.NetAddress (the oscP5 library, which no registry here serves): the host and
// port that OscP5.send sends to, with only the constructor that the sketch calls.
package netP5;

import java.net.InetSocketAddress;

public class NetAddress {

  public final InetSocketAddress adresse;

  public NetAddress(String host, int port) {
    adresse = new InetSocketAddress(host, port);
  }
}
