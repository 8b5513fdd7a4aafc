/*
 * Runs an interactive genetic algorithm over sound genotypes of 16 values in [0,1], drawn as ring
 * discs and sent over OSC to a synthesis program on the local machine. Twelve offspring discs are
 * built on the first frame, and a left or right click copies a hovered offspring or bank cell into
 * parent A or B; 'c' then refills all twelve offspring from the two parents. Chosen genotypes can
 * be stored in an 8×8 sound bank saved to a text file, and the bank's sounds are scattered on a
 * two-minute timeline whose playback sends each sound as its position is crossed. draw() runs at 5
 * fps and repaints each region only when its redraw flag is set, so every region erases its own
 * area before drawing. zorg_selected is recomputed each frame by draw() and read by the key and
 * mouse handlers, and the global mode is used wherever an offspring's own mode is 0, which the
 * shown code never changes for offspring.
 */
import java.io.File;
import java.util.ArrayList;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;
import processing.core.PFont;

public class ga extends PApplet {

  /**
   * Created in setup(), listening on port 12000; all outgoing messages go to loc.
   */
  OscP5 osca;           // OSC object
  NetAddress loc;       // NetAddress
  
  int OscOutPort = 57120;
  
  String SKETCH_NAME = "ga";
  PFont font; 
  /**
   * Holds the twelve offspring Orga objects, filled on the first draw() frame; every loop over it
   * assumes exactly 12 entries.
   */
  ArrayList zorgs = new ArrayList();
  boolean init = true;
  /**
   * Parents sit in the top row and start not alive, so breeding and the 'a'/'b' keys do nothing
   * until a click has filled them.
   */
  Orga parentA = new Orga(205.0f, 75.0f, false);
  Orga parentB = new Orga(335.0f, 75.0f, false);
  /**
   * Index into zorgs of the offspring under the mouse, or -1; reset and recomputed at each draw()
   * frame.
   */
  int zorg_selected = -1;
  /**
   * Must match the 16-entry genotype arrays in Orga; OSC sends and loading index genotypes up to
   * this count.
   */
  int max_params = 16; 
  /**
   * Current global mode in 0..9, also used as an index into color_modes; the digit keys set it.
   */
  int mode = 5;
  boolean help_visible = false;
  SoundBank sound_bank = new SoundBank(550, 150);
  Timeline timeline = new Timeline(50, 670); 
  boolean timeline_is_playing = false;
 
  /**
   * Ten fully saturated HSB hues, one per mode, filled in setup().
   */
  int color_modes[] = new int[10]; 
  /**
   * Regions are repainted only when their flag is true, because the background is not cleared
   * every frame.
   */
  boolean redraw_colorbar = true;
  boolean redraw_background = true;
  
  public void setup () {
    size(950, 700);
    smooth();
    // With HSB on a 1.0 scale, every fill and color call below takes hue, saturation, brightness
    // and alpha in [0,1], and a single argument is a grey level.
    colorMode(HSB, 1.0f);
    color_modes[0] = color(0.0f,      1.0f, 1.0f, 1.0f);
    color_modes[1] = color(0.1f,      1.0f, 1.0f, 1.0f);
    color_modes[2] = color(0.2f, 1.0f, 1.0f, 1.0f);
    color_modes[3] = color(0.3f,      1.0f, 1.0f, 1.0f);
    color_modes[4] = color(0.5f, 1.0f, 1.0f, 1.0f);
    color_modes[5] = color(0.55f, 1.0f, 1.0f, 1.0f);
    color_modes[6] = color(0.6f, 1.0f, 1.0f, 1.0f);
    color_modes[7] = color(0.7f, 1.0f, 1.0f, 1.0f);
    color_modes[8] = color(0.8f, 1.0f, 1.0f, 1.0f);
    color_modes[9] = color(0.9f, 1.0f, 1.0f, 1.0f);
    // The font is loaded from the sketch's data folder, along with the bank and timeline files.
    font = loadFont("OhLaLa-10.vlw");
    osca = new OscP5(this, 12000);
    loc = new NetAddress("127.0.0.1", OscOutPort);
      
    // At 5 fps each frame is about 200 ms, which sets how finely the timeline playhead steps.
    frameRate(5);
  }
  
  
  
  public void draw () {
    
    if (redraw_background) {
      background(1);
      redraw_background = false;
    }
    textFont(font, 10);
    
    // First-frame setup; the bank is loaded before initBySoundBank because the timeline copies the
    // bank's sounds.
    if (init) { 
      
      // Creation 12 zorgs
      for (int col = 0; col < 4; col++) {
        for (int line = 0; line < 3; line++) {
          zorgs.add (  new Orga(75 + 130 * col, (75 + 130*line) + 130 , true) ) ;
        }
      }
      
      sound_bank.loadBank();
      timeline.initBySoundBank( sound_bank );
      init = false;
    }
       
    // Gestion de la timeline
    if (timeline_is_playing) {
      // The user toggle and the timeline's own is_playing differ: the first frame after 'l' only
      // starts the timeline, later frames either stop at the end or advance, so the first sends
      // happen one frame after the start.
      if ( !timeline.is_playing ) {
        timeline.start ( millis() );
      }
      else if (timeline.endReached()) {
        // endReached() has already reset the playhead, so the next 'l' starts a fresh pass.
        timeline_is_playing = false;        
      } 
      else {
        timeline.play( millis() );
      }
    }
    
    // Affichage de la banque de sons
    sound_bank.drawBank();
    
   
    // Affichage des Oraga (parents et enfants + paramettres si sélectionné)
    zorg_selected = -1;
    for (int i = 0; i < 12; i++) {
      Orga orga = (Orga) zorgs.get(i);
      // testMouse also updates each disc's selected flag and redraw state, so it must run before
      // drawOrga for the hover halo to show.
      if ( orga.testMouse(mouseX, mouseY) ) {
        zorg_selected = i;
      }
      orga.drawOrga();
    }   
    
    
    parentA.drawOrga();
    parentB.drawOrga();
    // The parameter panel is drawn after all discs so it sits on top of them.
    if (zorg_selected > -1) {
      Orga zorg = ( (Orga)zorgs.get(zorg_selected) );
      zorg.showParams();
    }
    
    
    if (redraw_colorbar) {    
       drawColorBar();
       redraw_colorbar =false;
    }
    
    // timeline
    timeline.doActions();
    
    // affichage du mode
    showMode();
    
    // affichage de l'aide
    if (help_visible) {
      // Drawn last so the help box overlays everything; hiding it goes through switchHelp to
      // repaint what it covered.
      showHelp();
    }
    
  }
  
  public void showMode() {
    // The white box erases the previous mode text before the new value is written.
    fill(1); // background
    rect(650, 48, 100, 15);
    fill(0, 0, 0);
    text("mode : "+ mode, 650, 60);
  }
 
  // --------------------------------------------------------------------------
  public int getModeColor(int the_mode) {
    // the_mode must lie in 0..9, otherwise the array access throws.
    return color_modes[the_mode];
  }
  
  // --------------------------------------------------------------------------
  public void drawColorBar() {
    fill(1); // background
    // Clears the strip so the old mode marker disappears before the swatches and marker are
    // redrawn.
    rect(650, 0, 300, 40);
    
    float orig_x = 650;
    
    stroke(0, 0, 1, 1);
    for (int c = 0; c < 10; c++) {
     fill(color_modes[c]);
      rect(orig_x + c*30, 0, 30, 30);
    }
    fill(0, 0, 0, 1);
    // Marker under the active swatch, e.g. mode 5 puts it at x 800–830, y 30–40.
    rect(orig_x + mode * 30, 30, 30, 10);
    
  }
  
  // --------------------------------------------------------------------------
  public void breedParents() {
    
    float params[] = new float[max_params];
    
    // Si les deux parents sont sélectionnés...
    if ( (parentA.alive) && (parentB.alive) ) {
      // Each offspring and each gene gets its own draw, so the twelve children differ even with
      // the same parents.
      for (int i = 0; i < 12; i++) {
        Orga orga = (Orga) zorgs.get(i);
        for (int g = 0; g < max_params; g++) {
          
          float tirage = random(1);
          // random(1) lies in [0,1), so 0.3 of draws copy A, 0.3 copy B and the remaining 0.4
          // blend the two.
          if (tirage <= 0.3f) {
            // 30 % de chance que la descendance ai les caractéristiques de A 
            params[g] = parentA.genotype[g]; 
            
          }
          else if ( (tirage > 0.3f) && (tirage <= 0.6f) ) {  // 30% de chance que la descendance ai les caractéristiques de B 
            params[g] = parentB.genotype[g]; 
          }
          else {
            // moyenne des gènes de A et B, calculée cycliquement
            params[g] = mixGenes(parentA.genotype[g],parentB.genotype[g]); 
            
          }
        }
        // setGenotype copies the values, so reusing the same params array for every offspring is
        // harmless.
        orga.setGenotype(params);
      }    
    }
  }
 
  /**
   * Genes are treated as points on a circle of circumference 1, and the result is the midpoint of
   * the shorter arc between them.
   */
  public float mixGenes(float val_A, float val_B) {
     float val = 0.0f;
     // Close values take the plain mean, e.g. 0.2 and 0.4 give 0.3.
     if (abs(val_A - val_B) < 0.5f) {
       val = ( val_A + val_B ) / 2.0f;
     } 
     else {
       // milieu de l'autre côté du cercle [0, 1[
       float other_mid = ( ( 1.0f - val_B + val_A ) /2.0f ) + val_B;
       // Example: A = 0.7, B = 0.1 differ by 0.6, so other_mid = (1 − 0.1 + 0.7)/2 + 0.1 = 0.9;
       // for A = 0.9, B = 0.1 it is 1.0 and the modulo turns it into 0.0.
       val = other_mid%1.0f;
     }
     return val; 
  }
  
  
  // --------------------------------------------------------------------------
  
  public void sendGenotypeOsc(float my_genotype[], int the_mode) {

    // The mode message is sent before the parameters, so the receiver gets the mode for the values
    // that follow.
    sendModeOsc(the_mode);
    OscMessage message = new OscMessage("/params");
    String message_out = "";
    // Reads max_params entries, so my_genotype must hold at least 16 values.
    for (int g = 0; g < max_params; g++) {
      message.add(my_genotype[g]);
      message_out += " "+my_genotype[g];
    } 
    
    println("message à envoyer : "+message_out);
    osca.send(message, loc);
  } 
    
  public void sendModeOsc(int the_mode) {
    OscMessage message = new OscMessage("/mode");
    message.add(the_mode);
    osca.send(message, loc);
  }
  
  
  // --------------------------------------------------------------------------
  
  public void switchHelp() {
    help_visible = !help_visible;
    // The help box paints over several regions, so hiding it raises every redraw flag to rebuild
    // them.
    if (help_visible == false) {
      redrawAll();
    }
  }
  
  public void redrawAll() {
    redraw_background = true;
    redraw_colorbar = true;
    timeline.redraw_sounds = true;
    timeline.redraw_timeline = true;  
    sound_bank.redraw_bank = true;
    for (int i = 0; i < 12; i++) {
      Orga orga = (Orga) zorgs.get(i);
      orga.redraw_me = true;
    }
  }
  
  // --------------------------------------------------------------------------
  // Interactions souris et clavier
  // --------------------------------------------------------------------------
  public void keyPressed() { 
    
    if (key == 's') {
      // Timestamp fields are concatenated without padding, giving a distinct name for each save
      // within a run.
      saveFrame (SKETCH_NAME + "_" + year() + month() + day() + hour() + minute() + second() + millis() + ".png");
    }
    if (key == 'c') {
      breedParents();
    }
    if (key == 'h') {
      switchHelp();
    }
    if (key == 'x') {
      sound_bank.saveBank();
    }
    if (key == 'y') {
      sound_bank.loadBank();
      sound_bank.redraw_bank = true;
    }
    
     if (key == 'l') {
      // Toggling off leaves timeline.is_playing true, so resuming continues the current pass
      // instead of restarting it.
      timeline_is_playing = !timeline_is_playing;
      // la lecture reprend là où elle a été arrêtée, sans compter le temps de pause
      timeline.last = millis();
    }
    if (key == 't') {
      timeline.saveTimeline();
    }
    // Keys that act on an offspring need one under the mouse at press time.
    if ( (key == 'r') && (zorg_selected>-1)) {
      // remplacer le son par un random
      Orga myOrga = (Orga) zorgs.get(zorg_selected);
      myOrga.randomGenotype();
      
    }
    if ((key == 'm') && (zorg_selected>-1)) {
      // mutation du son 
      Orga myOrga = (Orga) zorgs.get(zorg_selected);
      // 0.05 shifts each gene by up to ±0.05, matching the "5%" in the help text.
      myOrga.mutateGenotype(0.05f); 
      
    }
    if (key == 'n') {
      // nettoyer le timeline
      timeline_is_playing = false;
      // Rebuilding gives every bank sound a new random position and height.
      timeline.reInit(sound_bank);
    }
    if ((key == 'o')) {

      if ( (zorg_selected>-1) ) {
        Orga myOrga = (Orga) zorgs.get(zorg_selected);
        float params[] = myOrga.getGenotype();
        int the_mode = myOrga.mode;
        // Offspring keep mode 0 in the shown code, so they are sent with the global mode.
        if (the_mode == 0) {
          the_mode = mode;
        }
         sendGenotypeOsc(params, the_mode);
      }
      else {
        // With no offspring hovered, the bank cell under the mouse is sent instead, using the mode
        // stored with that sound and no fallback.
        int sound_ID = sound_bank.mouseIn(mouseX, mouseY);
        if ( sound_ID > -1 ) {
          println("mouse_in"+ sound_bank.mouseIn(mouseX, mouseY));
          Orga myOrga = (Orga) sound_bank.sounds.get( sound_ID );
          float params[] = myOrga.getGenotype();
          int the_mode = myOrga.mode;
          print("envoi genotype depuis la banque");
          sendGenotypeOsc(params, the_mode);            
        }        
      }
    }
    if ((key == 'd')) {
      int sound_ID = sound_bank.mouseIn(mouseX, mouseY);
      if ( sound_ID > -1 ) {
        println("supprimer"+sound_ID);
        // Later sounds shift down one slot, so they move one cell back in the grid on the next
        // repaint.
        sound_bank.removeSound(sound_ID);
        sound_bank.redraw_bank = true;
      }
    }
    if ((key == 'a') && (parentA.alive) ) {
      
      float params[] = parentA.getGenotype();
      // Parents have no stored mode, so they are always sent with the global mode.
      sendGenotypeOsc(params, mode);
    }
    if ((key == 'b') && (parentB.alive) ) {
      float params[] = parentB.getGenotype();
      sendGenotypeOsc(params, mode);
    }
    if ((key == 'k') && (zorg_selected > -1) ) {
      Orga myOrga = (Orga) zorgs.get(zorg_selected);
      float params[] = myOrga.getGenotype();
      int the_mode = myOrga.mode;
      if (the_mode == 0) {
        the_mode = mode;
      }
      // addSound copies the genotype into a new Orga, so later mutation of the offspring does not
      // change the bank entry; a full bank ignores the request.
      sound_bank.addSound(params, the_mode);
      sound_bank.redraw_bank = true;
    }
  
    if (key == '0') {
      mode = 0;
      // Each mode change is also sent at once, so the receiver switches mode without waiting for a
      // genotype.
      sendModeOsc(mode);
      redraw_colorbar = true;
    }
    if (key == '1') {
      mode = 1;
      sendModeOsc(mode);
      redraw_colorbar = true;
    }
    if (key == '2') {
      mode = 2;
      sendModeOsc(mode);
       redraw_colorbar = true;
    }
    if (key == '3') {
      mode = 3;
      sendModeOsc(mode);
       redraw_colorbar = true;
    }
    if (key == '4') {
      mode = 4;
      sendModeOsc(mode);
       redraw_colorbar = true;
    }
    if (key == '5') {
      mode = 5;
      sendModeOsc(mode);
       redraw_colorbar = true;
    }
    if (key == '6') {
      mode = 6;
      sendModeOsc(mode);
      redraw_colorbar = true;
    }
    if (key == '7') {
      mode = 7;
      sendModeOsc(mode);
      redraw_colorbar = true;
    }
    if (key == '8') {
      mode = 8;
      sendModeOsc(mode);
      redraw_colorbar = true;
    }
    if (key == '9') {
      mode = 9;
      sendModeOsc(mode);
      redraw_colorbar = true;
    }
  }
    

  public void mousePressed() {
    if (mouseButton == LEFT) {
      if (zorg_selected > -1) {
        Orga myOrga = (Orga) zorgs.get(zorg_selected);
        
        // Values are copied one by one, so the parent keeps its genes when the source offspring is
        // later bred, mutated or randomised.
        for (int i = 0; i < max_params; i++) {
          parentA.genotype[i] = myOrga.genotype[i];
        }
        // alive makes the parent draw its rings and lets breeding and the 'a' key use it.
        parentA.alive = true;
      }

      else {
        int sound_ID = sound_bank.mouseIn(mouseX, mouseY);
        if ( sound_ID > -1 ) {
          Orga myOrga = (Orga) sound_bank.sounds.get(sound_ID);
          for (int i = 0; i < max_params; i++) {
            parentA.genotype[i] = myOrga.genotype[i];
          }
          parentA.alive = true;
        }
      }
    }
    else if (mouseButton == RIGHT) {
      if (zorg_selected > -1) {
        Orga myOrga = (Orga) zorgs.get(zorg_selected);
        for (int i = 0; i < max_params; i++) {
          parentB.genotype[i] = myOrga.genotype[i];
        }
        parentB.alive = true;
      } 
      else {
        int sound_ID = sound_bank.mouseIn(mouseX, mouseY);
        if ( sound_ID > -1 ) {
          Orga myOrga = (Orga) sound_bank.sounds.get(sound_ID);
          for (int i = 0; i < max_params; i++) {
            parentB.genotype[i] = myOrga.genotype[i];
          }
          parentB.alive = true;
          
        }
      }
    }
  }
  
  // --------------------------------------------------------------------------
  // Classe des orgas
  // --------------------------------------------------------------------------
  class Orga {
    
    /**
     * Gene values lie in [0,1]; index i also sets the ring size when the disc is drawn.
     */
    float genotype[] = new float[16];
    /**
     * 0 means "use the global mode" for the 'o' and 'k' keys; only the copy constructors set
     * another value.
     */
    int mode = 0;
    float diametre_max = 112.0f;
    float x, y;
    boolean alive, selected;
    /**
     * Fractional position along the timeline, with 0 at the left end of the bar, and height in
     * pixels above the bar; only set by the timeline constructor.
     */
    float time_line_value;
    float time_line_height;
    boolean redraw_me = true;
   
    Orga (float my_x, float my_y, boolean my_alive) {
      
      x = my_x;
      y = my_y; 
      alive = my_alive;
      selected = false;
      randomGenotype();   
    }
    
    /**
     * Copy constructor used by the bank; it copies values so the new entry never shares an array
     * with its source, and it has no position.
     */
    Orga (float the_genotype[], int the_mode) {
      for (int i = 0; i < genotype.length; i++) {
        genotype[i] = the_genotype[i];
      }
      mode = the_mode;
      alive = false;
      selected = false;
    }
    
    /**
     * Same copy as above plus a timeline position and flag height.
     */
    Orga (float the_genotype[], int the_mode, float my_time_line_value, float my_time_line_height) {
      for (int i = 0; i < genotype.length; i++) {
        genotype[i] = the_genotype[i];
      }
      mode = the_mode;
      alive = false;
      selected = false;
      time_line_value = my_time_line_value;
      time_line_height = my_time_line_height;
    } 

    // Actions sur les génotypes
    public void randomGenotype() {
      for (int i = 0; i < genotype.length; i++) {
        // The integer cast yields 0..10000, so each gene gets four decimals and can be exactly
        // 1.0.
        genotype[i] = (int) random(0.0f, 10001.0f) / 10000.0f;
      }
    }  
    
    public void mutateGenotype(float proportion) {
      float new_gene_val;
      for (int i = 0; i < genotype.length; i++) {
        // Rounding keeps four decimals, like randomGenotype.
        new_gene_val = round ((genotype[i] + random( -proportion, proportion)) * 10000.0f) / 10000.0f;
        // A negative result wraps around the circle, so -0.02 gives 0.98. A result of 1.03 becomes
        // 0.03 with the modulo below, and exactly 1.0 becomes 0.0.
        if (new_gene_val < 0.0f) {
          new_gene_val = 1.0f + new_gene_val;
        }
        genotype[i] = new_gene_val % 1.0f;
      }
    }  
    
    // Actions graphiques
    public void drawOrga () {
      if (redraw_me) {
        noStroke();
        ellipseMode(CENTER);
        fill(1);
        // The slightly larger white disc erases the previous drawing, including an old hover halo.
        ellipse(x, y, diametre_max + 6, diametre_max + 6);
        
        if (alive) {
          if (selected) {
            fill(0.03f, 0.84f, 0.99f);
            ellipse(x, y, diametre_max + 4, diametre_max + 4);  
          }
          // Drawing from the largest ring down keeps the smaller rings visible; gene i sets the
          // grey level of a disc 7·(i+1) px wide, so gene 15 spans 112 px and gene 0 spans 7 px.
          for (int i = genotype.length - 1; i >= 0; i--) {
            fill(0f, 0.0f, genotype[i]);  
            float ww = (diametre_max / genotype.length) * (i + 1); 
            ellipse(x, y, ww, ww );
          }
        }
  
        else {
            // Parents not yet chosen show as a flat disc with no rings.
            fill(0.29f, 0.38f, 0.98f);
          ellipse(x, y, diametre_max, diametre_max);
        }
      }
    }  
    
    public void showParams() {
      if (redraw_me) {
        fill(1);
        rect(840, 110, 200, 260);
        fill(0, 0.0f, 0.0f);
        float x_text = 840;
        float y_text = 150;
        for (int i = 0; i < genotype.length; i++) {
          text("p" + (i) + " : " + genotype[i], x_text, y_text + 14*i);
        }
        // Clearing the flag here means drawOrga skips the next frame unless testMouse sets it
        // again, and testMouse does so on every frame.
        redraw_me = false;
        
      }
    }
  
    // accesseurs
  
    public void setGenotype(float new_genotype[]) {
      for (int i = 0; i < genotype.length; i++) {
        genotype[i] = new_genotype[i];
      }
    }  
    
    public float[] getGenotype() {
      // Returns the live array, not a copy, so callers that write to it change this Orga.
      return genotype;
    }
    
    // souris
    
    public boolean testMouse(float mouse_x, float mouse_y) {
      // Hit when closer than the 56 px radius; with 130 px spacing, at most one offspring can
      // match.
      if (dist(mouse_x, mouse_y, x, y) < (diametre_max/2.0f)) { 
        selected = true;
        redraw_me = true;
      }
      else {
        selected = false;
      }
      // Set in both branches so the disc repaints even when the mouse leaves it, clearing the
      // halo.
      redraw_me = true;
      return selected;
    }
  }
  
  // --------------------------------------------------------------------------
  // Classe banque de sons
  // --------------------------------------------------------------------------
  
  class SoundBank {
    
    float x_start;
    float y_start;
    float x_size = 34f;
    float y_size = 34f;
    /**
     * An 8×8 grid of 34 px cells starting at (550,150), so index can reach 64 sounds (max_index
     * 63).
     */
    int x_length = 8;
    int y_length = 8;
    ArrayList sounds = new ArrayList();
    /**
     * Tracks the number of stored sounds; loadBank, addSound and removeSound keep it equal to
     * sounds.size().
     */
    int index = 0;
    int max_index = x_length * y_length - 1;
    boolean redraw_bank = true;
    
    SoundBank(float my_x_start, float my_y_start) {
      x_start =  my_x_start;
      y_start =  my_y_start;
    }
    
    public void drawBank()  {
      
      // On ne redessine la banque que si elle a changé
      
      if (redraw_bank) {
      fill(1);
      rect(x_start, y_start, x_size * x_length, y_size * y_length);
      int numb_sounds = sounds.size();
      int current_sound = 0;
      // Cells are filled row by row, so sound k lands in column k % 8, row k / 8, the same order
      // mouseIn computes.
      for (int y = 0; y < y_length; y++) {
        for (int x = 0; x < x_length; x++) {
  
          float x_pos = x_start + (x*x_size);
          float y_pos = y_start + (y*y_size);
          stroke(0, 0, 0.6f, 1.0f);
          noFill();
          strokeWeight(1.0f);
          rect( x_pos, y_pos, x_size, y_size);
          if (current_sound < numb_sounds) {
            drawBankSound(current_sound, x_pos, y_pos);
          }
          current_sound++;
        }
      }
      redraw_bank = false;
      }
    } 

    public void drawBankSound(int index, float x_pos, float y_pos) {
      
      Orga myOrga = (Orga) sounds.get(index);
      noStroke();
      ellipseMode(CENTER);
      // Cell background shows the sound's mode color, and the rings span 2 to 32 px.
      fill( getModeColor( myOrga.mode ));
      rect (x_pos + 1, y_pos + 1 , x_size - 1, y_size -1);
      for (int i = myOrga.genotype.length - 1; i >= 0; i--) {
        fill(0, 0, myOrga.genotype[i]);  
        float ww = ((x_size - 2) / myOrga.genotype.length) * (i + 1); 
        ellipse(x_pos + 1 + (x_size- 2) / 2, y_pos + 1 + (y_size- 2) / 2, ww, ww );
      }
    }
    
    public void addSound(float new_sound[], int my_mode) {
      // Once 64 sounds are stored, further adds only print a message.
      if (index <= max_index) {
        sounds.add(new Orga(new_sound, my_mode));
        index ++;
      }
      else {
        print("banque pleine");
      }
    }
  
    public void removeSound(int sound_ID) {
        sound_bank.sounds.remove(sound_ID);
        index --;   
    }
  
    public int mouseIn(float mouse_x, float mouse_y) {
      int result = -1;
      if ( (mouse_x >= x_start) && (mouse_x <= x_start + x_size * x_length) && (mouse_y >= y_start) &&  (mouse_y <= y_start + y_size * y_length) ) {
        int x = (int) ( ( mouse_x - x_start ) / x_size);
        int y = (int) ( ( mouse_y - y_start ) / y_size);
        // Row-major index, correct because the grid is square (x_length equals y_length); e.g.
        // mouse (600,200) gives column 1, row 1, index 9.
        result = x + y * y_length;
      }
      // Empty cells inside the grid also return -1, so callers only need to check for -1.
      if (result > sounds.size() - 1) {
        result = -1;
      }
      return result;
    }
  
    // Gestion des fichiers
  
    // On loade les sons depuis le fichier txt.
    public void loadBank() {

      // on vide avant d'ajouter
      if (sounds.size() > 0) {
        // Removing from the end avoids shifting the remaining entries on each removal.
        for (int i = sounds.size() - 1; i >= 0; i--) {
          sounds.remove(i);
        }
      }
      if ((new File(dataPath("banque_de_son.txt"))).exists()) {
        println("le fichier 'banque_de_son.txt' existe, il va être chargé");
        String fileBS[] = loadStrings("./data/banque_de_son.txt");
        for (int i = 0; i < fileBS.length; i++) {
          println(fileBS[i]);
          // une banque vide est enregistrée comme une ligne vide
          if (fileBS[i].trim().length() == 0) {
            continue;
          }
          // Each line is expected as mode followed by 16 genes, separated by ';'; a shorter line
          // or a non-numeric field throws.
          String[] temp = split(fileBS[i], ';');

          float params[] = new float[max_params];
          int the_mode = Integer.parseInt(temp[0]);
          params[0] = Float.parseFloat(temp[1]);
          params[1] = Float.parseFloat(temp[2]);
          params[2] = Float.parseFloat(temp[3]); 
          params[3] = Float.parseFloat(temp[4]);
          params[4] = Float.parseFloat(temp[5]);
          params[5] = Float.parseFloat(temp[6]);
          params[6] = Float.parseFloat(temp[7]);
          params[7] = Float.parseFloat(temp[8]);
          params[8] = Float.parseFloat(temp[9]);
          params[9] = Float.parseFloat(temp[10]);
          params[10] = Float.parseFloat(temp[11]);
          params[11] = Float.parseFloat(temp[12]);
          params[12] = Float.parseFloat(temp[13]); 
          params[13] = Float.parseFloat(temp[14]);
          params[14] = Float.parseFloat(temp[15]);
          params[15] = Float.parseFloat(temp[16]);
     
          sounds.add(new Orga(params, the_mode));
        }
      }
      else {
        println("pas de fichier 'zones.txt' à charger");
      }
      // Resyncs the count with the list after a full reload.
      index = sounds.size();
    }
  
    public void saveBank() {
      String my_line = ""; 
      int num_sounds = sounds.size();
      for (int i = 0; i < num_sounds; i++ ) {
        Orga myOrga = (Orga) sounds.get(i);
        // Sounds are joined with spaces and later split on them into one line each; this works
        // because the number strings contain no spaces.
        if (i > 0) {
          my_line += " ";
        }
        my_line += myOrga.mode+";";
        for (int g = 0; g < myOrga.genotype.length; g++) {
          if ( (g>0) ) {             
            my_line += ";";
          }  
          my_line += myOrga.genotype[g];    
        }    
      }
      // An empty bank yields a single empty line, which loadBank skips.
      String my_line_split[] = split(my_line, ' ');
      saveStrings("./data/banque_de_son.txt", my_line_split);
      println("fichier banque_de_sons.txt enregistré");
    }

  }
  // --------------------------------------------------------------------------
  // Classe Timeline
  // --------------------------------------------------------------------------
  
  class Timeline {
    
    float x, y;
    /**
     * The bar spans 850 px from (50,670); timeline_length is one pass in milliseconds, so 120000
     * gives the two minutes stated in the help.
     */
    float x_size = 850; 
    boolean is_playing = false;
    ArrayList sounds_tl = new ArrayList();
    /**
     * Fraction of the pass played so far; playhead_last is its value at the previous frame.
     */
    float playhead = 0.0f;
    float playhead_last;
    float timeline_length = 120000.0f;
    float timeline_start;
    float now, last;
    boolean redraw_sounds = true;
    boolean redraw_timeline = true;
  
    Timeline(float my_x, float my_y) {
      x =  my_x;
      y =  my_y;
    }
    
    public void initBySoundBank(SoundBank my_sound_bank) {
      // List of sounds with time_line_value and height
      for (int i = 0; i < my_sound_bank.sounds.size(); i ++ ) {
        Orga myOrga = (Orga) my_sound_bank.sounds.get(i);
        // Positions lie in [0, 1.001) and heights in 40–120 px above the bar.
        float the_time_line_value = random(1001) / 1000.0f;
        float the_time_line_height = random (40.0f, 120.0f);
        sounds_tl.add( new Orga(myOrga.genotype, myOrga.mode, the_time_line_value,  the_time_line_height));
      }
      
    }
    
    public void reInit(SoundBank my_sound_bank) {
      is_playing = false;
      // A new list replaces the old one, and the playhead is rewound along with playback being
      // stopped.
      sounds_tl = new ArrayList();
      playhead = 0.0f;
      for (int i = 0; i < my_sound_bank.sounds.size(); i ++ ) {
        Orga myOrga = (Orga) my_sound_bank.sounds.get(i);
        float the_time_line_value = random(1001) / 1000.0f;
        float the_time_line_height = random (40.0f, 120.0f);
        sounds_tl.add( new Orga(myOrga.genotype, myOrga.mode, the_time_line_value,  the_time_line_height));
      }
      redraw_sounds = true;
    }
      
    public void doActions() {
      if (redraw_timeline) {
        drawTimeline();
        redraw_timeline = false;
      }
      if (is_playing) {
        drawPlay();
        // While playing, the grey bar is repainted each frame before the progress bar is drawn
        // over it.
        redraw_timeline = true;
      }
      if (redraw_sounds) {
        drawSounds();
        redraw_sounds = false;
      }
    }
    
    // Affichage de la timeline
    
    public void drawTimeline() {
      fill(0, 0, 0.6f, 1.0f);
      noStroke();
      rectMode(CORNER);
      rect(x, y, x_size, 20.0f);
    }
      
    public void drawPlay() {
      fill(0, 1.0f, 0.6f, 1.0f);
      noStroke();
      rectMode(CORNER);
      // Progress width is 850 × playhead, e.g. playhead 0.5 fills 425 px.
      rect(x, y, x_size*playhead, 20.0f);
    }    
  
    // Affichage des sons
  
    public void drawSounds() {
      fill(1); // background
      // Clears the 140 px band above the bar, 30 px wider on each side, before drawing every flag
      // and ball.
      rect(x - 30, y - 140, x_size + 60, 140);
      for (int i = 0; i < sounds_tl.size(); i++) {
        Orga current_sound = (Orga) sounds_tl.get (i);
        float my_x = current_sound.time_line_value * x_size;
        float my_y = current_sound.time_line_height;
        noStroke();
        fill(getModeColor(current_sound.mode));
        
        // dessin du drapeau de hauteur
        beginShape();
        vertex(x + my_x - 4, y - my_y);
        vertex(x + my_x + 4, y - my_y);
        vertex(x + my_x, y); 
        endShape(CLOSE);  
        
        // dessin de la boule
        noStroke();
        ellipseMode(CENTER);
        fill(getModeColor(current_sound.mode));
        ellipse(x + my_x, y - my_y, 36, 36);
        for (int g = current_sound.genotype.length - 1; g >= 0; g--) {
          fill(0, 0, current_sound.genotype[g]);  
          // 32/16 is integer division giving 2, so rings span 2 to 32 px inside the 36 px ball.
          float ww = (32 / current_sound.genotype.length) * (g + 1); 
          ellipse(x + my_x, y - my_y, ww, ww );
        }
      }  
    }
  
    // actions : play, envoi d'oosc...
  
    public void start(float my_time_line_start) {
      is_playing = true;
      timeline_start = my_time_line_start;    
      last = my_time_line_start;
      now = my_time_line_start;
      playhead = 0.0f;
      playhead_last = 0.0f;
    }
    
    /**
     * The playhead advances by real elapsed milliseconds over timeline_length, so playback speed
     * does not depend on the 5 fps frame rate. At 120000 ms per pass, a 200 ms frame moves it by
     * about 0.0017.
     */
    public void play(float my_time) {
      // now holds the time elapsed since the previous frame, not a clock time; the 'l' key resets
      // last so a pause is not counted.
      now = my_time - last;
      playhead += (now/timeline_length);
      // The window runs from the previous playhead to the new one, half-open, so each position is
      // crossed in exactly one frame and a sound at 0.0 plays on the first step.
      playSounds(playhead_last, playhead); 
      playhead_last = playhead;
      last = my_time;
    }
  
    public boolean endReached() {
      boolean result = false;
      // Checked in draw() before play, so playhead can slightly exceed 1 for one frame before the
      // reset.
      if (playhead > 1) {
        is_playing = false;
        playhead = 0.0f;
        playhead_last = 0.0f;
        result = true;
      }
     return result; 
    }
      
    public void playSounds(float my_start, float my_end) {
      for (int i = 0; i < sounds_tl.size (); i++) {
        Orga current_sound = (Orga) sounds_tl.get(i);
        // Several sounds inside one window are sent back-to-back in list order.
        if( (current_sound.time_line_value >= my_start) && (current_sound.time_line_value < my_end)) {
          sendGenotypeOsc(current_sound.genotype, current_sound.mode);
        }
      }
    }
  
    /**
     * Inside Timeline this method shadows the sketch's version, so playback sends without printing
     * the values.
     */
    public void sendGenotypeOsc(float myGenotype[], int my_mode) {
      
      sendModeOsc(my_mode);
      OscMessage message = new OscMessage("/params");
      for (int g = 0; g < max_params; g++) {
        message.add(myGenotype[g]);
      }
      osca.send(message, loc);
    } 
    
    public void sendModeOsc(int my_mode) {
      OscMessage message = new OscMessage("/mode");
      message.add(my_mode);
      osca.send(message, loc);
    }
    
    // Gestion des fichiers 
    
    public void saveTimeline() {
      String my_line = ""; 
      int num_sounds = sounds_tl.size();
      for (int i = 0; i < num_sounds; i++ ) {
        Orga myOrga = (Orga) sounds_tl.get(i);
        if (i > 0) {
          my_line += " ";
        }
        // Each entry is saved as position;mode;genes, and flag heights are not saved.
        my_line += myOrga.time_line_value +";";
        my_line += myOrga.mode +";";
        
        for (int g = 0; g < myOrga.genotype.length; g++) {
          if ( (g>0) ) {           
            my_line += ";";
          }  
          my_line += myOrga.genotype[g];    
        }    
      }
      String my_line_split[] = split(my_line, ' ');
      saveStrings("./data/timeline.txt", my_line_split);
      println("fichier timeline.txt enregistré");
    }

  }
  
  // --------------------------------------------------------------------------
  // Affichage de l'aide
  // --------------------------------------------------------------------------
    
  public void showHelp() {
    fill(0, 0, 1.0f, 1.0f);
    stroke(0, 0, 0, 1.0f);
    strokeWeight(1);
    // White 550 px box that covers parts of the offspring grid and bank until switchHelp triggers
    // a full repaint.
    rect(100, 100, 550, 550);
    String text_to_show = ""; 
    
    text_to_show+= "\n";
    text_to_show+= "clic gauche : choisir comme parent A\n\n"; 
    text_to_show+= "clic droit : choisir comme parent B\n\n"; 
    text_to_show+= "s : sauver une copie d'écran\n\n"; 
    text_to_show+= "c : croiser les parents et créer une nouvelle population\n\n"; 
    text_to_show+= "h : afficher / cacher l'aide\n\n"; 
    text_to_show+= "x : sauver la banque de sons (banque_de_sons.txt)\n\n"; 
    text_to_show+= "y : charger la dernière banque de sons enregistrée\n\n"; 
    text_to_show+= "l : jouer la timeline (2 minutes)\n\n"; 
    text_to_show+= "n : réinitialiser la timeline\n\n"; 
    text_to_show+= "t : enregistrer la timeline (timeline.txt)\n\n"; 
    text_to_show+= "r : remplacer par un génotype random\n\n"; 
    text_to_show+= "m : muter le génotype (5%)\n\n"; 
    text_to_show+= "o : jouer immédiatement ce génotype\n\n"; 
    text_to_show+= "d : enlever ce son de la banque\n\n"; 
    text_to_show+= "a : jouer immédiatement le parent A\n\n"; 
    text_to_show+= "b : jouer immédiatement le parent B\n\n"; 
    text_to_show+= "k : ajouter à la banque\n\n"; 
    text_to_show+= "b : jouer immédiatement le parent B\n\n"; 
    text_to_show+= "b : jouer immédiatement le parent B\n\n"; 
    text_to_show+= "0...9 : changer le mode de créatino sonore\n\n\n\n";
    
    fill(0, 0, 0, 1.0f);
    stroke(0, 0, 0, 1.0f);
    text(text_to_show, 120, 115, 550, 550);
  }
  
  public static void main(String[] passedArgs) {
    // Launches the sketch by its class name, appending any command-line arguments.
    String[] appletArgs = new String[] { "ga" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
  
}
