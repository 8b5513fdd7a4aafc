/*
 * Runs the real sketch in a window, fed by a temporary sketch folder that holds a copied font and
 * a one-sound bank. Keys and mouse moves are posted as events, and each step waits for frames so
 * the animation thread can handle them. The drawing is checked on screenshots taken with s, by
 * sampling pixels.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Le sketch lancé pour de vrai, dans sa fenêtre, avec un dossier de sketch temporaire : ce qu'il
 * dessine est lu sur ses copies d'écran (touche s).
 */
public class SketchTest {

  @Rule
  public TemporaryFolder dossier = new TemporaryFolder();

  ga sketch = new ga();

  /**
   * Polls every 50 ms for up to 300 tries, about 15 s, until frameCount has advanced by nombre.
   */
  void attendreImages(int nombre) throws InterruptedException {
    int fin = sketch.frameCount + nombre;
    for (int essai = 0; essai < 300 && sketch.frameCount < fin; essai++) {
      Thread.sleep(50);
    }
    assertTrue("le sketch ne dessine pas", sketch.frameCount >= fin);
  }

  void appuie(char touche) throws InterruptedException {
    // The event goes onto the sketch's queue and is handled on its own thread, hence the wait for
    // two frames.
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, touche, 0));
    attendreImages(2);
  }

  BufferedImage copieDEcran() throws Exception {
    List<String> avant = Arrays.asList(dossier.getRoot().list());
    appuie('s');
    // Only the file that was missing before s was pressed counts, and it must be the only new one.
    File[] nouvelles = dossier.getRoot().listFiles((d, nom) -> !avant.contains(nom));
    assertEquals(1, nouvelles.length);
    assertTrue(nouvelles[0].getName(), nouvelles[0].getName().matches("ga_\\d+\\.png"));
    return ImageIO.read(nouvelles[0]);
  }

  static boolean sombre(BufferedImage ecran, int x0, int y0, int x1, int y1) {
    for (int x = x0; x < x1; x++) {
      for (int y = y0; y < y1; y++) {
        // The blue byte serves as darkness; a single dark pixel in [x0, x1) × [y0, y1) is enough.
        if ((ecran.getRGB(x, y) & 0xFF) < 100) {
          return true;
        }
      }
    }
    return false;
  }

  static boolean vert(int rgb) {
    return (rgb >> 8 & 0xFF) > (rgb >> 16 & 0xFF) && (rgb >> 8 & 0xFF) > (rgb & 0xFF);
  }

  static final int BLANC = 0xFFFFFFFF, NOIR = 0xFF000000;

  @Test
  public void demarreEtDessineChaquePanneau() throws Exception {
    File data = dossier.newFolder("data");
    // The font is copied from the project's data folder, relative to the working directory.
    Files.copy(new File("data/OhLaLa-10.vlw").toPath(), new File(data, "OhLaLa-10.vlw").toPath());
    // One saved sound with mode 7, so the bank and the timeline each start with one entry.
    Files.writeString(new File(data, "banque_de_son.txt").toPath(), "7" + ";0.5".repeat(16) + "\n");
    PApplet.runSketch(new String[] { "--sketch-path=" + dossier.getRoot(), "ga" }, sketch);
    attendreImages(3);
    assertNotNull(sketch.font);
    assertEquals(12, sketch.zorgs.size());
    assertEquals(1, sketch.sound_bank.sounds.size());
    assertEquals(1, sketch.timeline.sounds_tl.size());

    BufferedImage ecran = copieDEcran();
    assertEquals(950, ecran.getWidth());
    assertTrue(vert(ecran.getRGB(205, 105)));
    assertTrue(vert(ecran.getRGB(335, 105)));
    // These two pixels swap between black and white when the mode goes from 5 to 3.
    assertEquals(NOIR, ecran.getRGB(815, 35));
    assertEquals(BLANC, ecran.getRGB(755, 35));
    assertTrue("mode : 5", sombre(ecran, 650, 50, 700, 62));
    assertTrue("son de mode 7 dans la banque", (ecran.getRGB(552, 152) & 0xFF) == 0xFF);
    assertTrue("grille de la banque", ecran.getRGB(584, 200) != BLANC);
    // Equal red and blue bytes at this point of the timeline panel, unlike the red bar checked
    // after l.
    assertEquals(ecran.getRGB(500, 680) & 0xFF, ecran.getRGB(500, 680) >> 16 & 0xFF);
    assertFalse("gènes affichés sans orga survolé", sombre(ecran, 840, 140, 950, 370));

    // (75, 205) is where orga 0 is drawn, so it becomes the hovered orga.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0, 75, 205, 0, 0));
    attendreImages(2);
    assertEquals(0, sketch.zorg_selected);
    appuie('3');
    ecran = copieDEcran();
    assertTrue("gènes de l'orga survolé", sombre(ecran, 840, 140, 950, 370));
    assertEquals(NOIR, ecran.getRGB(755, 35));
    assertEquals(BLANC, ecran.getRGB(815, 35));

    appuie('h');
    ecran = copieDEcran();
    // After h, both panels are blank; a second h draws them again.
    assertEquals(BLANC, ecran.getRGB(205, 105));
    assertEquals(BLANC, ecran.getRGB(584, 200));
    appuie('h');
    ecran = copieDEcran();
    assertTrue(vert(ecran.getRGB(205, 105)));
    assertTrue("la banque redessinée", ecran.getRGB(584, 200) != BLANC);

    appuie('l');
    attendreImages(3);
    ecran = copieDEcran();
    assertTrue("barre rouge de la timeline", (ecran.getRGB(52, 680) >> 16 & 0xFF) > 100 && (ecran.getRGB(52, 680) & 0xFF) < 50);
  }
}
