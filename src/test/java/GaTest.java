/*
 * Tests the sketch's key and mouse handlers by calling them directly, with no window and no frame
 * drawn, so each test sets the hover state itself. Each test gets a fresh temporary sketch folder,
 * twelve orgas and a loopback UDP socket that stands in for the synthesizer. OSC replies are read
 * back from that socket and parsed with JavaOSC, which lets a test check both the address and the
 * exact arguments. Tests that listen for silence shorten the socket timeout, and the shorter
 * timeout stays in force for the rest of that test.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCSerializerAndParserBuilder;

import netP5.NetAddress;
import oscP5.OscP5;
import processing.core.PApplet;

/**
 * Les touches et les clics du sketch, appelés comme Processing les appelle, sur la population
 * que draw() construit ; l'OSC va vers un port de test sur cette machine.
 */
public class GaTest {

  @Rule
  public TemporaryFolder dossier = new TemporaryFolder();

  ga sketch = new ga();
  DatagramSocket synthe;

  @Before
  public void prepare() throws Exception {
    // Files written by x and t go under this folder, and y reads from it, so a test never sees
    // another test's bank or timeline.
    sketch.sketchPath = dossier.getRoot().getPath();
    // Port 0 picks any free port, and binding to loopback keeps the test packets on this machine.
    synthe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    // Without a timeout, a message the sketch fails to send would block receive forever instead of
    // failing the test.
    synthe.setSoTimeout(2000);
    sketch.osca = new OscP5(sketch, 0);
    sketch.loc = new NetAddress("127.0.0.1", synthe.getLocalPort());
    // la population de 12 orgas, aux places que draw() leur donne
    for (int i = 0; i < 12; i++) {
      // Orga is an inner class of ga, so it needs the sketch instance; i=4 gives column 1, row 1,
      // that is (205, 335).
      sketch.zorgs.add(sketch.new Orga(75 + 130 * (i / 3), 205 + 130 * (i % 3), true));
    }
  }

  @After
  public void ferme() {
    synthe.close();
  }

  ga.Orga orga(int i) {
    return (ga.Orga) sketch.zorgs.get(i);
  }

  ga.Orga son(int i) {
    return (ga.Orga) sketch.sound_bank.sounds.get(i);
  }

  void survole(int i) {
    sketch.mouseX = (int) orga(i).x;
    sketch.mouseY = (int) orga(i).y;
    // No frame is drawn here to work out which orga is under the mouse, so the index is set by
    // hand to match the coordinates.
    sketch.zorg_selected = i;
  }

  void survoleCase(int i) {
    // Centre of bank cell i in a grid of 34-pixel cells, 8 per row, starting at (550, 150): i=9
    // gives (601, 201).
    sketch.mouseX = 550 + 34 * (i % 8) + 17;
    sketch.mouseY = 150 + 34 * (i / 8) + 17;
    // Setting -1 means no orga counts as hovered, which leaves the bank cell as the only thing
    // under the mouse.
    sketch.zorg_selected = -1;
  }

  void touche(char k) {
    sketch.key = k;
    sketch.keyPressed();
  }

  void ajouteSon(float gene, int mode) {
    float[] genes = new float[16];
    Arrays.fill(genes, gene);
    sketch.sound_bank.addSound(genes, mode);
  }

  OSCMessage recu() throws Exception {
    DatagramPacket paquet = new DatagramPacket(new byte[1024], 1024);
    synthe.receive(paquet);
    ByteBuffer octets = ByteBuffer.wrap(paquet.getData(), 0, paquet.getLength());
    return (OSCMessage) new OSCSerializerAndParserBuilder().buildParser().convert(octets);
  }

  void recoitSon(int mode, float[] genes) throws Exception {
    OSCMessage message = recu();
    assertEquals("/mode", message.getAddress());
    // List.of boxes the mode as an Integer, so the test fails if the mode is sent as a float.
    assertEquals(List.of(mode), message.getArguments());
    message = recu();
    assertEquals("/params", message.getAddress());
    List<Object> attendu = new ArrayList<Object>();
    for (float gene : genes) {
      attendu.add(gene);
    }
    // The genes are compared as boxed Floats, so every value must arrive bit-exact and in order.
    assertEquals(attendu, message.getArguments());
  }

  void rienRecu() throws Exception {
    synthe.setSoTimeout(300);
    try {
      // This is reached only if a packet arrives; the AssertionError is not a
      // SocketTimeoutException, so it escapes the catch.
      fail("reçu " + recu().getAddress());
    } catch (SocketTimeoutException attendu) {
    }
  }

  @Test
  public void choisirLesParentsCopieLesGenes() {
    survole(2);
    sketch.mouseButton = PApplet.LEFT;
    sketch.mousePressed();
    assertTrue(sketch.parentA.alive);
    assertArrayEquals(orga(2).genotype, sketch.parentA.genotype, 0);
    // The parent must hold a copy of the genes, otherwise a later change to orga 2 would also
    // change parent A.
    assertNotSame(orga(2).genotype, sketch.parentA.genotype);

    ajouteSon(0.25f, 3);
    survoleCase(0);
    sketch.mouseButton = PApplet.RIGHT;
    sketch.mousePressed();
    assertTrue(sketch.parentB.alive);
    assertArrayEquals(son(0).genotype, sketch.parentB.genotype, 0);
  }

  @Test
  public void croiserMelangeLesGenesDesParents() {
    Arrays.fill(sketch.parentA.genotype, 0.2f);
    Arrays.fill(sketch.parentB.genotype, 0.4f);
    sketch.parentA.alive = true;
    sketch.parentB.alive = true;
    int[] compte = new int[3];
    // There are 20 presses × 12 orgas × 16 genes = 3840 genes, each counted as A's value, B's
    // value or the midpoint 0.3.
    for (int fois = 0; fois < 20; fois++) {
      touche('c');
      for (int i = 0; i < 12; i++) {
        for (float gene : orga(i).genotype) {
          int branche = gene == 0.2f ? 0 : gene == 0.4f ? 1 : 2;
          assertTrue("gène " + gene, branche < 2 || Math.abs(gene - 0.3f) < 1e-6);
          compte[branche]++;
        }
      }
    }
    // 3840 tirages : 30 % A, 30 % B, 40 % le mélange
    assertEquals(0.3, compte[0] / 3840.0, 0.05);
    assertEquals(0.3, compte[1] / 3840.0, 0.05);
    assertEquals(0.4, compte[2] / 3840.0, 0.05);
  }

  @Test
  public void leMelangeSuitLeCercle() {
    assertEquals(0.3f, sketch.mixGenes(0.2f, 0.4f), 1e-6);
    // Mixing follows the shorter way round a circle of length 1: 0.9 and 0.1 are 0.2 apart across
    // 0, so the midpoint is 0.0.
    assertEquals(0.0f, sketch.mixGenes(0.9f, 0.1f), 1e-6);
    // 0.05 and 0.75 are 0.3 apart going through 0, so the midpoint is 0.05 − 0.15 + 1 = 0.9,
    // whichever gene comes first.
    assertEquals(0.9f, sketch.mixGenes(0.05f, 0.75f), 1e-6);
    assertEquals(0.9f, sketch.mixGenes(0.75f, 0.05f), 1e-6);
  }

  @Test
  public void rRemplaceParUnGenotypeAuHasard() {
    // The value 2 lies outside [0, 1], so any gene found in range proves that r replaced it.
    Arrays.fill(orga(4).genotype, 2f);
    survole(4);
    touche('r');
    for (float gene : orga(4).genotype) {
      assertTrue(gene >= 0 && gene <= 1);
    }
  }

  @Test
  public void mMuteChaqueGeneDe5PourCentAutourDuCercle() {
    float[] avant = new float[16];
    for (int g = 0; g < 16; g++) {
      avant[g] = g % 2 == 0 ? 0.01f : 0.99f;
    }
    orga(5).setGenotype(avant);
    // A fixed seed makes the mutation repeatable, so the wrap checks below pass on every run.
    sketch.randomSeed(3);
    survole(5);
    touche('m');
    boolean passeSous0 = false, passeAu1 = false;
    for (int g = 0; g < 16; g++) {
      float gene = orga(5).genotype[g];
      assertTrue("gène " + gene, gene >= 0 && gene < 1);
      float ecart = Math.abs(gene - avant[g]);
      // This is the distance on the circle: 0.01 → 0.98 gives ecart 0.97, so the distance is 0.03.
      assertTrue("gène " + g + " : " + avant[g] + " -> " + gene, Math.min(ecart, 1 - ecart) <= 0.05f + 1e-4f);
      passeSous0 |= avant[g] == 0.01f && gene > 0.9f;
      passeAu1 |= avant[g] == 0.99f && gene < 0.1f;
    }
    assertTrue(passeSous0);
    assertTrue(passeAu1);
  }

  @Test
  public void oJoueLOrgaOuLeSonSousLaSouris() throws Exception {
    survole(0);
    touche('o');
    // A hovered orga is played with the sketch's current mode, which is 5 at start.
    recoitSon(5, orga(0).genotype);

    ajouteSon(0.5f, 2);
    survoleCase(0);
    // With the mode set to 0, the expected /mode 2 can only come from the stored mode of the bank
    // sound.
    sketch.mode = 0;
    touche('o');
    recoitSon(2, son(0).genotype);
  }

  @Test
  public void aEtBJouentLesParentsChoisis() throws Exception {
    touche('a');
    touche('b');
    // Parents that are not alive send nothing.
    rienRecu();
    sketch.parentA.alive = true;
    sketch.parentB.alive = true;
    sketch.mode = 8;
    touche('a');
    recoitSon(8, sketch.parentA.genotype);
    touche('b');
    recoitSon(8, sketch.parentB.genotype);
  }

  @Test
  public void kAjouteLOrgaALaBanque() {
    survole(1);
    sketch.mode = 4;
    // The flag is cleared first so that finding it true afterwards proves k set it.
    sketch.sound_bank.redraw_bank = false;
    touche('k');
    assertEquals(1, sketch.sound_bank.sounds.size());
    assertArrayEquals(orga(1).genotype, son(0).genotype, 0);
    assertEquals(4, son(0).mode);
    assertTrue(sketch.sound_bank.redraw_bank);
  }

  @Test
  public void dEnleveLeSonSousLaSouris() {
    ajouteSon(0.1f, 1);
    ajouteSon(0.2f, 2);
    ajouteSon(0.3f, 3);
    sketch.sound_bank.redraw_bank = false;
    // Cell 1 holds the mode-2 sound; after it is removed, the mode-3 sound moves down to index 1.
    survoleCase(1);
    touche('d');
    assertEquals(2, sketch.sound_bank.sounds.size());
    assertEquals(1, son(0).mode);
    assertEquals(3, son(1).mode);
    assertTrue(sketch.sound_bank.redraw_bank);
  }

  @Test
  public void laCaseSousLaSourisEstCelleDUnSon() {
    for (int i = 0; i < 10; i++) {
      ajouteSon(0.5f, 1);
    }
    // Ten sounds fill cells 0 to 9; (600, 200) is column 1, row 1, which is 8 + 1 = 9.
    assertEquals(9, sketch.sound_bank.mouseIn(600, 200));
    // (623, 189) falls in cell 10, which is empty, and (540, 160) is left of the grid.
    assertEquals(-1, sketch.sound_bank.mouseIn(550 + 2 * 34 + 5, 150 + 34 + 5));
    assertEquals(-1, sketch.sound_bank.mouseIn(540, 160));
  }

  @Test
  public void xSauveLaBanqueEtYLaRecharge() throws Exception {
    ajouteSon(0.125f, 1);
    ajouteSon(0.5f, 6);
    touche('x');
    String[] lignes = PApplet.loadStrings(new File(dossier.getRoot(), "data/banque_de_son.txt"));
    assertEquals(2, lignes.length);
    // Each line holds the mode, then the 16 genes, all separated by semicolons.
    assertEquals("6;0.5;0.5;0.5;0.5;0.5;0.5;0.5;0.5;0.5;0.5;0.5;0.5;0.5;0.5;0.5;0.5", lignes[1]);

    sketch.sound_bank.removeSound(0);
    // The bank is changed after saving, so y must bring back the saved contents.
    ajouteSon(0.75f, 9);
    sketch.sound_bank.redraw_bank = false;
    touche('y');
    assertEquals(2, sketch.sound_bank.sounds.size());
    assertEquals(1, son(0).mode);
    // 0.125 is exact in binary, so the text round trip keeps it unchanged.
    assertEquals(0.125f, son(0).genotype[15], 0);
    assertEquals(6, son(1).mode);
    assertTrue(sketch.sound_bank.redraw_bank);

    // une banque vide s'enregistre comme une ligne vide, qui se relit comme une banque vide
    sketch.sound_bank.removeSound(1);
    sketch.sound_bank.removeSound(0);
    touche('x');
    ajouteSon(0.3f, 3);
    touche('y');
    assertEquals(0, sketch.sound_bank.sounds.size());
    assertEquals(0, sketch.sound_bank.index);
  }

  @Test
  public void nRemetLaTimelineEtTLEnregistre() throws Exception {
    ajouteSon(0.25f, 2);
    ajouteSon(0.75f, 7);
    sketch.timeline_is_playing = true;
    touche('n');
    assertFalse(sketch.timeline_is_playing);
    // n stops playback and loads both bank sounds into the timeline.
    assertEquals(2, sketch.timeline.sounds_tl.size());
    touche('t');
    String[] lignes = PApplet.loadStrings(new File(dossier.getRoot(), "data/timeline.txt"));
    assertEquals(2, lignes.length);
    for (int i = 0; i < 2; i++) {
      ga.Orga place = (ga.Orga) sketch.timeline.sounds_tl.get(i);
      assertTrue(place.time_line_value >= 0 && place.time_line_value < 1.001f);
      assertTrue(lignes[i].startsWith(place.time_line_value + ";" + son(i).mode + ";" + son(i).genotype[0] + ";"));
      // There are 18 fields: the position, the mode and 16 genes.
      assertEquals(18, lignes[i].split(";").length);
    }
    touche('l');
    assertTrue(sketch.timeline_is_playing);
    sketch.timeline.start(sketch.millis());
    touche('l');
    assertFalse(sketch.timeline_is_playing);
    // après un quart de seconde de pause, l reprend la lecture à la même place
    Thread.sleep(250);
    touche('l');
    sketch.timeline.play(sketch.millis());
    // The 250 ms pause must not move the playhead past the 0.0005 tolerance.
    assertEquals(0.0f, sketch.timeline.playhead, 0.0005f);
  }

  @Test
  public void unPassageDeLaTimelineEnvoieChaqueSonUneFoisEnDeuxMinutes() throws Exception {
    ajouteSon(0.25f, 2);
    ajouteSon(0.75f, 7);
    touche('n');
    ((ga.Orga) sketch.timeline.sounds_tl.get(0)).time_line_value = 0.0f;
    ((ga.Orga) sketch.timeline.sounds_tl.get(1)).time_line_value = 0.5f;
    ga.Timeline timeline = sketch.timeline;
    // comme draw() : start à la première image, puis endReached avant chaque play
    timeline.start(1000);
    // Sixty seconds in, the sound placed at 0.0 is sent but the one at 0.5 is not.
    timeline.play(61000);
    recoitSon(2, son(0).genotype);
    rienRecu();
    assertFalse(timeline.endReached());
    timeline.play(121000);
    // Two minutes in, the sound at 0.5 arrives.
    recoitSon(7, son(1).genotype);
    assertFalse(timeline.endReached());
    timeline.play(121200);
    rienRecu();
    // Once the end is reached, playback stops and the playhead goes back to 0.
    assertTrue(timeline.endReached());
    assertFalse(timeline.is_playing);
    assertEquals(0.0f, timeline.playhead, 0);
  }

  @Test
  public void unChiffreChangeLeMode() throws Exception {
    // The flag is cleared so the test can see that the digit key sets it.
    sketch.redraw_colorbar = false;
    touche('7');
    assertEquals(7, sketch.mode);
    assertTrue(sketch.redraw_colorbar);
    OSCMessage message = recu();
    assertEquals("/mode", message.getAddress());
    assertEquals(List.of(7), message.getArguments());
  }

  @Test
  public void lesErreursSansGraviteNeChangentRien() throws Exception {
    // c sans parent B
    float[] avant = orga(3).genotype.clone();
    sketch.parentA.alive = true;
    touche('c');
    assertArrayEquals(avant, orga(3).genotype, 0);

    // y sans fichier enregistré : une banque vide
    ajouteSon(0.5f, 1);
    // The fresh folder has no saved bank, so y empties the bank instead of keeping the sound added
    // above.
    touche('y');
    assertEquals(0, sketch.sound_bank.sounds.size());

    // k sur une banque pleine
    for (int i = 0; i < 64; i++) {
      ajouteSon(0.5f, 1);
    }
    survole(0);
    touche('k');
    assertEquals(64, sketch.sound_bank.sounds.size());

    // o et d sans rien sous la souris
    sketch.zorg_selected = -1;
    // (10, 10) lies away from every orga and from the bank grid.
    sketch.mouseX = 10;
    sketch.mouseY = 10;
    touche('o');
    touche('d');
    rienRecu();
    assertEquals(64, sketch.sound_bank.sounds.size());
  }
}
