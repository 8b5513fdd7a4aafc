import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

/** Le sketch lancé pour de vrai, dans sa fenêtre, avec un dossier de sketch temporaire. */
public class SketchTest {

  @Rule
  public TemporaryFolder dossier = new TemporaryFolder();

  ga sketch = new ga();

  void attendreImages(int nombre) throws InterruptedException {
    int fin = sketch.frameCount + nombre;
    for (int essai = 0; essai < 300 && sketch.frameCount < fin; essai++) {
      Thread.sleep(50);
    }
    assertTrue("le sketch ne dessine pas", sketch.frameCount >= fin);
  }

  @Test
  public void demarre() throws Exception {
    File data = dossier.newFolder("data");
    Files.copy(new File("data/OhLaLa-10.vlw").toPath(), new File(data, "OhLaLa-10.vlw").toPath());
    PApplet.runSketch(new String[] { "--sketch-path=" + dossier.getRoot(), "ga" }, sketch);
    attendreImages(3);
    assertNotNull(sketch.font);
    assertEquals(12, sketch.zorgs.size());
  }
}
