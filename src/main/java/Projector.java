import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Track renderer and driving logic: loads a track from resources,
 * scrolls the world past the camera and draws all segment types.
 */
public class Projector {

  // World scroll position along the track (fixed-point << 12)
  private int cameraX;
  // Camera height (fixed-point << 12)
  public int cameraHeight;
  // Screen Y offset of horizon line from world origin projection
  private int horizonOffset;

  // Segment storage arrays
  private byte[] segmentType;
  /**
   * Set to 1 once the car hits the segment. It blocks the segment's points and resets the combo
   * whenever the segment is overlapped again.
   */
  private byte[] segmentTriggered;
  private int[] segmentPosition;
  private int[] segmentWidth;
  private int[] segmentHeight;
  /**
   * Span is used only for visibility culling. Hits and scoring use segmentWidth.
   */
  private int[] segmentSpan;
  /**
   * The meaning depends on the type. For 3 and 4 it is tip progress 0..4096, for 1 the horizontal
   * speed after a hit, for 2 the points for passing, and for 5 the remaining shake time in ms.
   */
  private int[] segmentTimer;
  /**
   * This holds the tip speed for types 3 and 4, the vertical speed for type 1 and the shake
   * counter for type 5.
   */
  private int[] segmentVelocity;

  // Index of first segment not behind the camera
  private int cullIndex;
  // Total number of segments in current track
  private int segmentCount;
  // Index of first segment not yet scored
  private int activeStart;
  // Next track-build position while loading
  private int spawnPosition;

  // Checkpoint world positions (up to 10) and their progress
  public int[] checkpoints;
  private int checkpointIndex;
  public int checkpointCount;
  private boolean cleanStretch;

  // Render assets (set via setImages)
  public Image floorImage;
  public Image spectatorImage;
  public Image adImage;
  public Image foregroundImage;
  public Image bushImage;
  // Player sprites by rotation frame, chosen by whether height is positive
  public Image[] runFrames;
  public Image[] jumpFrames;

  // Particle pool (32 slots) for hit effects
  private int[] particleLife;
  private int[] particleX;
  private int[] particleY;
  private int[] particleDepth;
  private int[] particleVx;
  private int[] particleVy;
  private int particleCursor;

  // Player physics and the models drawn for segment types 3 and 4
  public CarPhysics player;
  public WireframeModel firstSprites = new WireframeModel(0);
  public WireframeModel secondSprites = new WireframeModel(1);

  // When true, extra detail passes run
  public boolean highDetail = true;

  // World positions sampled once per frame for segment scoring/collision
  private int prevProgress;
  private int lastBumpTime;
  private int pendingScore;
  /**
   * These hold the time of the last particle burst for each rider frame in a type-2 segment, for
   * the 1000 ms cooldown.
   */
  private int lastBurstTime2;
  private int lastBurstTime1;
  private int lastBurstTime3;
  private int lastBurstTime0;
  /**
   * This is the first index after the last segment found fully behind the car. Hit tests restart
   * 10 slots before it.
   */
  private int scanCursor;
  private int roadFlags;
  private boolean jumpLatched;
  /**
   * The visible range is cached between frames, so culling searches only near the previous result.
   */
  private int leftCullIndex;
  private int rightCullIndex;

  public Projector() {
    this.player = new CarPhysics();
    // Each array has 256 slots. Opcodes 1 to 3 take 2 to 4 slots each and opcode 0 takes none. The
    // total must stay under 256, or addSegment throws on the array index.
    this.segmentType = new byte[256];
    this.segmentTriggered = new byte[256];
    this.segmentPosition = new int[256];
    this.segmentWidth = new int[256];
    this.segmentHeight = new int[256];
    this.segmentSpan = new int[256];
    this.segmentTimer = new int[256];
    this.segmentVelocity = new int[256];
    this.particleX = new int[32];
    this.particleY = new int[32];
    this.particleDepth = new int[32];
    this.particleVx = new int[32];
    this.particleVy = new int[32];
    this.particleLife = new int[32];
    this.checkpoints = new int[10];
  }

  /** Injects loaded images and computes horizon Y from the projection model. */
  public void setImages(Image floor, Image spectators, Image ads, Image foreground,
      Image bush, Image[] run, Image[] jump, int h) {
    this.floorImage = floor;
    this.spectatorImage = spectators;
    this.adImage = ads;
    this.foregroundImage = foreground;
    this.bushImage = bush;
    this.runFrames = run;
    this.jumpFrames = jump;
    // On the first call horizonOffset is still 0. This makes world y 0 at depth 8192, under camera
    // height 286720, land on row h. The same 286720 is the start height in start() and the rest
    // offset in updateCamera().
    this.horizonOffset = h - projectY(0, 8192, 286720);
  }

  /**
   * Resets scroll, physics and track data, then loads level {@code trackId}
   * from resource /l{@code trackId}.
   */
  public void start(int trackId) {
    this.activeStart = 0;
    this.cameraX = 0;
    this.checkpointIndex = 1;
    this.cameraHeight = 286720;
    this.scanCursor = 0;
    this.lastBumpTime = 0;
    this.cleanStretch = true;
    this.lastBurstTime2 = 0;
    this.lastBurstTime3 = 0;
    this.lastBurstTime1 = 0;
    this.lastBurstTime0 = 0;
    for (int i = 0; i < this.particleLife.length; i++) {
      this.particleLife[i] = 0;
    }
    this.player.reset();
    this.pendingScore = 0;
    this.loadTrack(trackId);
    this.leftCullIndex = 0;
    this.rightCullIndex = 0;
  }

  /** Reads track commands (opcode, distance pairs) from resource /l{@code trackId}. */
  private void loadTrack(int trackId) {
    this.spawnPosition = 1064960;
    this.segmentCount = 0;
    this.cullIndex = 0;
    this.checkpointCount = 0;
    this.checkpoints[0] = 0;
    InputStream in = null;
    boolean done = false;
    try {
      in = this.getClass().getResourceAsStream("/l" + trackId);
      // The header is a big-endian 16-bit command count, and each command is two bytes. read()
      // returns -1 at end of stream, which masks to 255. As an opcode, 255 reaches the default
      // case and throws.
      int count = (in.read() & 0xff) << 8 | in.read() & 0xff;
      for (int i = 0; i < count; i++) {
        int op = in.read() & 0xff;
        int len = in.read() & 0xff;
        this.applyTrackCommand(op, len);
      }
      in.close();
      done = true;
    } catch (Throwable ex) {
      ex.printStackTrace();
    } finally {
      try {
        // done prevents a second close after the normal path.
        if (in != null && !done) {
          in.close();
        }
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Every opcode advances {@link #spawnPosition}; opcode 0 adds nothing,
   * the others add a segment of the given type. Opcode 10 also registers
   * a checkpoint at the new spawn location.
   */
  private void applyTrackCommand(int opcode, int len) {
    // The position advances before the segment is added, so each segment sits at the end of its
    // gap. Example: len 10 adds 10 << 12 = 40960.
    this.spawnPosition += len << 12;
    switch (opcode) {
      case 0:
        // Only advances the position
        return;
      case 1:
        this.addSegment(0, 1, this.spawnPosition);
        return;
      case 2:
        this.addSegment(0, 2, this.spawnPosition);
        return;
      case 3:
        this.addSegment(0, 3, this.spawnPosition);
        return;
      case 4:
        this.addSegment(2, 20, this.spawnPosition);
        return;
      case 5:
        this.addSegment(2, 35, this.spawnPosition);
        return;
      case 6:
        this.addSegment(2, 50, this.spawnPosition);
        return;
      case 7:
        this.addSegment(3, 0, this.spawnPosition);
        return;
      case 8:
        this.addSegment(4, 0, this.spawnPosition);
        return;
      case 9:
        this.addSegment(5, 0, this.spawnPosition);
        return;
      case 10:
        this.addSegment(6, 0, this.spawnPosition);
        // checkpoints has 10 slots. An 11th checkpoint command throws, and loading ends through
        // the catch in loadTrack.
        this.checkpoints[this.checkpointCount] = this.spawnPosition;
        this.checkpointCount++;
        return;
      default:
        throw new RuntimeException("UnknownID");
    }
  }

  /**
   * Fills segment slot for {@code type} at {@code pos}.
   * {@code size} is the number of type-1 segments added after a type-0
   * segment, or the width for type 2.
   */
  private void addSegment(int type, int size, int pos) {
    int i = this.segmentCount;
    this.segmentType[i] = (byte) type;
    this.segmentTriggered[i] = 0;
    this.segmentPosition[i] = pos;
    this.segmentTimer[i] = 0;
    this.segmentVelocity[i] = 0;
    switch (type) {
      case 0:
        this.segmentWidth[i] = 20480;
        this.segmentHeight[i] = 163840;
        this.segmentSpan[i] = 53248;
        int h4 = this.segmentHeight[i];
        // A type-0 segment is followed by size type-1 segments at the same position, so it uses
        // size + 1 slots. segmentCount is bumped inside the loop and once more after the switch.
        for (int k = 0; k < size; k++) {
          i = ++this.segmentCount;
          this.segmentType[i] = 1;
          this.segmentTriggered[i] = 0;
          this.segmentPosition[i] = pos;
          this.segmentWidth[i] = 20480;
          int pct;
          if (size == 3) {
            // Heights are a share of the parent's 163840. Size 3 gives 33, 66 and 99 percent, size
            // 2 gives 50 and 75, and size 1 gives 64. Example: 33 * 163840 / 100 = 54067.
            pct = 33 + 66 * k / 2;
          } else if (size == 2) {
            pct = 50 + 25 * k;
          } else {
            pct = 64;
          }
          this.segmentHeight[i] = pct * h4 / 100;
          this.segmentSpan[i] = 53248;
          this.segmentTimer[i] = 0;
          this.segmentVelocity[i] = 0;
        }
        break;
      default:
        throw new RuntimeException("invalid ID " + type);
      case 2:
        this.segmentWidth[i] = size << 12;
        this.segmentHeight[i] = 40960;
        // The shift binds looser than +, so this is (size + 8) << 12. Size 20 gives width 81920
        // and span 114688.
        this.segmentSpan[i] = size + 8 << 12;
        // Points awarded when passed untouched
        this.segmentTimer[i] = size / 4;
        break;
      case 3:
        this.segmentWidth[i] = 20480;
        this.segmentHeight[i] = 122880;
        this.segmentSpan[i] = 307200;
        break;
      case 4:
        this.segmentWidth[i] = 20480;
        this.segmentHeight[i] = 102400;
        this.segmentSpan[i] = 266240;
        break;
      case 5:
        this.segmentWidth[i] = 65536;
        this.segmentHeight[i] = 65536;
        this.segmentSpan[i] = 131072;
        break;
      case 6:
        // Checkpoint
        this.segmentWidth[i] = 40960;
        this.segmentHeight[i] = 40960;
        this.segmentSpan[i] = 73728;
    }
    this.segmentCount++;
  }

  public void release() {
  }

  /**
   * The front of the car is position + rearOffset + length. Only being strictly past the
   * checkpoint counts.
   */
  public boolean passedFirstCheckpoint() {
    return this.player.position + this.player.rearOffset
      + this.player.length <= this.checkpoints[0] ? false : true;
  }

  /**
   * This needs at least one checkpoint. With none, the index is -1 and the read throws.
   */
  public boolean passedLastCheckpoint() {
    return this.player.position + this.player.rearOffset
      + this.player.length <= this.checkpoints[this.checkpointCount - 1]
      ? false : true;
  }

  /**
   * Main gameplay tick:
   * <ul>
   *   <li>save the previous progress for the segment sweep</li>
   *   <li>integrate physics and animate timed segments</li>
   *   <li>resolve segment hits and score segments passed untouched</li>
   *   <li>flush pending points when height is not positive</li>
   *   <li>report checkpoints and move particles</li>
   * </ul>
   */
  public void updateFrame(int dt, KeyState keys) {
    // This is read before the physics step, so it is last frame's pose, with the front reach
    // extended to four car lengths. The hit sweep stops at segments beyond it, and the scoring
    // sweep at the first unpassed segment that it reaches.
    this.prevProgress = this.player.position
      + this.player.rearOffset + (this.player.length << 2);
    this.player.update(dt);
    this.stepSegments(dt);
    this.checkSegmentHits(dt);
    this.scorePassedSegments();
    // Points collect while player.height is positive and are paid out once it is not.
    if (this.player.height <= 0 && this.pendingScore > 0) {
      Main.addScore(this.pendingScore);
      this.pendingScore = 0;
    }
    // checkpointIndex starts at 1 in start(), so checkpoints[0] is never reported here.
    if (this.checkpointIndex < this.checkpointCount
      && this.player.position + this.player.rearOffset
      + this.player.length >= this.checkpoints[this.checkpointIndex]) {
      // The finish adds no time, and a track of 10 checkpoints has no slot after it.
      int gap = 0;
      if (this.checkpointIndex < this.checkpointCount - 1) {
        gap = this.checkpoints[this.checkpointIndex + 1]
          - this.checkpoints[this.checkpointIndex];
      }
      Main.instance.addBonus(gap, this.cleanStretch,
        this.projectX(this.player.position, 8192),
        this.projectY(this.player.height, 8192, this.cameraHeight));
      this.checkpointIndex++;
      // cleanStretch stays true until checkSegmentHits overlaps a triggered segment. That way
      // addBonus learns whether the stretch since the last checkpoint had no such overlap.
      this.cleanStretch = true;
    }
    for (int j = this.particleLife.length - 1; j >= 0; j--) {
      if (this.particleLife[j] > 0) {
        // Gravity is 532480 per second (130 << 12). dt is in milliseconds, and life counts down
        // from the 1000 set at spawn.
        this.particleVy[j] -= 532480 * dt / 1000;
        this.particleX[j] += this.particleVx[j] * dt / 1000;
        this.particleY[j] += this.particleVy[j] * dt / 1000;
        this.particleLife[j] -= dt;
      }
    }
    int ci;
    for (ci = this.cullIndex; this.segmentPosition[ci] < this.cameraX
      && ci + 1 < this.segmentPosition.length; ci++) {
    }
    this.cullIndex = ci;
  }

  /**
   * Advances {@link #activeStart} past segments fully behind the car and
   * adds points for the ones that were not hit.
   */
  private void scorePassedSegments() {
    // A segment counts as passed once the rear is beyond its right edge, position + width / 2.
    // Types 0 and 6 give no points.
    int rear = this.player.position + this.player.rearOffset;
    for (int i = this.activeStart; i < this.segmentCount; i++) {
      if (rear > this.segmentPosition[i] + (this.segmentWidth[i] >> 1)) {
        this.activeStart++;
        if (this.segmentTriggered[i] == 0) {
          switch (this.segmentType[i]) {
            case 1:
              this.pendingScore += 4;
              break;
            case 2:
              this.pendingScore += this.segmentTimer[i];
              break;
            case 3:
              this.pendingScore += 5;
              break;
            case 4:
              this.pendingScore += 6;
              break;
            case 5:
              this.pendingScore += 8;
          }
        }
      } else if (this.prevProgress
        > this.segmentPosition[i] - (this.segmentWidth[i] >> 1)) {
        break;
      }
    }
  }

  /** Jumps once per fire-key press while height is not positive. */
  public void handleJump(int dt, KeyState keys) {
    // The latch allows one jump per press: fire must be released before it can jump again.
    if (keys.fireKey) {
      if (!this.jumpLatched && this.player.height <= 0) {
        this.player.rotation = 0;
        this.player.verticalSpeed = 1105920;
        this.player.boost = 409600;
        this.jumpLatched = true;
      }
    } else {
      this.jumpLatched = false;
    }
  }

  /** Smoothly slides camera X and altitude toward car offsets with ease amount {@code pct}. */
  public void updateCamera(int dt, int pct) {
    // The lead ahead of the car grows with speed. The division runs before the shift, so the lead
    // moves in whole steps of 4096. Example: speed 327680 gives 85 << 12 = 348160.
    int h1 = 85 * this.player.speed / 327680 << 12;
    // The camera eases by delta * dt / 128, scaled by pct percent. At dt 128 and pct 100 it
    // reaches the target in one frame, and a longer dt overshoots.
    int v = this.cameraX + ((this.player.position + h1
      - this.cameraX) * dt >> 7) * pct / 100;
    if (v < 0) {
      v = 0;
    }
    this.cameraX = v;
    // Height eases at dt / 2048 toward player.height + 286720, then is held within 0..319488.
    int v3 = this.cameraHeight + ((this.player.height
      + 286720 - this.cameraHeight) * dt >> 11) * pct / 100;
    if (v3 < 0) {
      v3 = 0;
    }
    if (v3 > 319488) {
      v3 = 319488;
    }
    this.cameraHeight = v3;
  }

  /**
   * Sweep test between front and rear world positions: each segment type
   * applies its hit effects (segment motion, particles, feedback cooldown).
   */
  private void checkSegmentHits(int dt) {
    int rear = this.player.position + this.player.rearOffset;
    // rear is the back of the car, rear2 its front and bot its lowest point. A segment is hit when
    // the car spans its width and bot is not above its height.
    int rear2 = rear + this.player.length;
    int bot = this.player.height + this.player.bottomOffset;
    // The scan restarts 10 slots before the cursor so segments near the car are not skipped after
    // it moves on.
    int i = this.scanCursor - 10;
    if (i < 0) {
      i = 0;
    }
    while (i < this.segmentCount) {
      if (this.prevProgress
        < this.segmentPosition[i] - (this.segmentWidth[i] >> 1)) {
        // This relies on segments being stored in position order: once one starts beyond
        // prevProgress, all later ones do too.
        break;
      }
      if (rear2 < this.segmentPosition[i] - (this.segmentWidth[i] >> 1)) {
        i++;
      } else {
        if (rear > this.segmentPosition[i] + (this.segmentWidth[i] >> 1)) {
          this.scanCursor = i + 1;
          i++;
        } else {
          if (bot > this.segmentHeight[i]) {
            i++;
            continue;
          }
          boolean hit = false;
          if (this.segmentType[i] == 3 || this.segmentType[i] == 4) {
            // Timer 0 means the segment is still standing. A hit starts the tip animation with
            // speed |player.speed| >> 5.
            if (this.segmentTimer[i] == 0) {
              hit = true;
              this.player.targetSpeed = 163840;
              this.segmentTriggered[i] = 1;
              this.segmentTimer[i] = 1;
              this.segmentVelocity[i] = this.player.speed >> 5;
              if (this.segmentVelocity[i] < 0) {
                this.segmentVelocity[i] = -this.segmentVelocity[i];
              }
            }
          } else if (this.segmentType[i] == 1) {
            if (this.segmentTimer[i] == 0) {
              hit = true;
              this.player.targetSpeed = 163840;
              this.segmentTriggered[i] = 1;
              // The timer becomes the horizontal speed. With speed 0 it stays 0 and the block can
              // be hit again.
              this.segmentTimer[i] = this.player.speed * 3 / 2;
              this.segmentVelocity[i] = this.player.speed * 2 / 3;
            }
          } else if (this.segmentType[i] == 5) {
            // Type 5 counts as hit on every overlapping frame and restarts its 1250 ms shake each
            // time.
            hit = true;
            this.player.targetSpeed = 163840;
            this.segmentTriggered[i] = 1;
            this.segmentTimer[i] = 1250;
          } else if (this.segmentType[i] == 2) {
            hit = true;
            this.player.targetSpeed = 163840;
            this.segmentTriggered[i] = 1;
            // Type-2 effects need player.height to be not positive. frame = 6 * rotation >> 12
            // gives 0..5 for rotation below 4096. While the front is short of the right edge,
            // frames 3 and 2 burst at the front; otherwise frames 0 and 1 burst at the rear. Each
            // frame bursts at most once per 1000 ms.
            if (this.player.height <= 0) {
              int mid = this.player.position
                + this.player.rearOffset + this.player.length;
              int frame = 6 * this.player.rotation >> 12;
              if (mid < this.segmentPosition[i]
                + (this.segmentWidth[i] >> 1)) {
                if (frame == 3 && Main.instance.time
                  - this.lastBurstTime3 > 1000) {
                  this.spawnParticles(mid, this.player.height, 8192);
                  this.lastBurstTime3 = Main.instance.time;
                } else if (frame == 2 && Main.instance.time
                  - this.lastBurstTime2 > 1000) {
                  this.spawnParticles(mid, this.player.height, 8192);
                  this.lastBurstTime2 = Main.instance.time;
                }
              } else if ((mid = this.player.position + this.player.rearOffset)
                > this.segmentPosition[i] - (this.segmentWidth[i] >> 1)) {
                if (frame == 0 && Main.instance.time
                  - this.lastBurstTime0 > 1000) {
                  this.spawnParticles(mid, this.player.height, 8192);
                  this.lastBurstTime0 = Main.instance.time;
                } else if (frame == 1 && Main.instance.time
                  - this.lastBurstTime1 > 1000) {
                  this.spawnParticles(mid, this.player.height, 8192);
                  this.lastBurstTime1 = Main.instance.time;
                }
              }
            }
          }
          // This runs for any overlapped segment already triggered, even one hit on an earlier
          // frame, so the combo resets on each such frame. Vibration needs a new hit and 300 ms
          // since the last one.
          if (this.segmentTriggered[i] == 1) {
            Main.instance.breakCombo();
            if (hit && Main.instance.time
              - this.lastBumpTime > 300) {
              Main.instance.vibrate(100L);
              this.lastBumpTime = Main.instance.time;
            }
            this.cleanStretch = false;
          }
          i++;
        }
      }
    }
  }

  /** Spawns seven particles at world position with random velocity. */
  private void spawnParticles(int wx, int wy, int wz) {
    // The particles fill seven consecutive slots of the 32-slot ring, overwriting the oldest live
    // particles.
    for (int j = 6; j >= 0; j--) {
      this.particleLife[this.particleCursor] = 1000;
      // % keeps the sign of nextRandom's result. Since + binds before <<, vertical speed is (r %
      // 50 + 50) << 12. wz is kept as the particle's projection depth.
      this.particleVx[this.particleCursor] = Main.nextRandom() % 100 << 12;
      this.particleVy[this.particleCursor] = Main.nextRandom() % 50 + 50 << 12;
      this.particleX[this.particleCursor] = wx;
      this.particleY[this.particleCursor] = wy;
      this.particleDepth[this.particleCursor] = wz;
      this.particleCursor++;
      if (this.particleCursor >= this.particleLife.length) {
        this.particleCursor = 0;
      }
    }
  }

  /** Animates hit segments: types 3/4 tip over, type 1 flies off, type 5 shakes. */
  private void stepSegments(int dt) {
    for (int i = this.segmentType.length - 1; i >= 0; i--) {
      if (this.segmentType[i] == 3 || this.segmentType[i] == 4) {
        if (this.segmentTimer[i] > 0 && this.segmentTimer[i] < 4096) {
          // Tip speed grows by 81920 per second. The timer is clamped at 4096, which ends the
          // animation.
          this.segmentVelocity[i] += 81920 * dt / 1000;
          int u = this.segmentTimer[i] + this.segmentVelocity[i] * dt / 1000;
          if (u > 4096) {
            u = 4096;
          }
          this.segmentTimer[i] = u;
        }
      } else if (this.segmentType[i] == 1) {
        if (this.segmentTimer[i] != 0 && this.segmentHeight[i] > 0) {
          // Gravity of 614400 per second pulls the block down while it moves along by its timer
          // value per second.
          this.segmentVelocity[i] -= 614400 * dt / 1000;
          this.segmentPosition[i] += this.segmentTimer[i] * dt / 1000;
          this.segmentHeight[i] += this.segmentVelocity[i] * dt / 1000;
          if (this.segmentHeight[i] < 0) {
            // Java % keeps the sign, so a negative height ends up in -16383..0. That fails the > 0
            // test above, and the block stops.
            this.segmentHeight[i] %= 16384;
          }
        }
      } else if (this.segmentType[i] == 5) {
        if (this.segmentTimer[i] > 0) {
          // The counter grows each frame only to reseed the shake offsets in the draw passes.
          this.segmentVelocity[i]++;
          this.segmentTimer[i] -= dt;
        }
      }
    }
  }

  /**
   * Paints background layers and tiled horizon elements, then segments,
   * car and particles, then the optional grid and horizon lines.
   */
  public void paint(Graphics g, int sc) {
    int pw = Main.instance.screenWidth;
    int ph = Main.instance.screenHeight;
    g.setColor(43758);
    g.fillRect(0, 0, pw, ph / 2);
    g.setColor(5579264);
    g.fillRect(0, ph / 2, pw, ph / 2);
    this.drawTiledImage(g, this.floorImage, 0, 160570, 119610, 0,
      -Main.scaleUnit(9));
    for (int i = 0; i < 3; i++) {
      // Low detail keeps only the middle spectator layer, i = 1. Layers i = 0, 1 and 2 use depths
      // 15870, 13140 and 10410 and are drawn from largest depth to smallest.
      if (this.highDetail || (i & 1) == 1) {
        int wy = 10410 + 2730 * (3 - i - 1);
        this.drawTiledImage(g, this.spectatorImage, i * 4096 * 3, wy, wy,
          -Main.scaleUnit((i & 1) * 10), -Main.scaleUnit(7));
      }
    }
    this.drawTiledImage(g, this.adImage, 0, 9898, 9898, 0, 0);
    int maxDepth = 16;
    for (int step = 0; step < 5; step++) {
      if (this.highDetail || (step & 1) == 0) {
        int curve;
        // curve runs 16, 12, 8, 4, 0 over the five steps, so the depth is 9898 at step 0 and 6828
        // at step 4. Low detail keeps steps 0, 2 and 4.
        int dist = 4 - step;
        curve = dist * dist;
        if (step != 0 && step != 4) {
          curve = maxDepth - step * 4;
        }
        int wy = 6828 + 3070 * curve / maxDepth;
        this.drawTiledImage(g, this.foregroundImage, 0, wy, wy,
          Main.scaleUnit(171 * step) % 351, Main.scaleUnit(5));
      }
    }
    int first = this.findFirstVisible();
    int last = this.findLastVisible();
    // Segments are drawn in two passes around the car. The depth-8874 part comes first, then the
    // car and particles, then the depth-7510 part, so the last part overlaps the car.
    for (int idx = first; idx <= last; idx++) {
      this.drawSegment(g, idx);
    }
    int screenX = this.projectX(this.player.position, 8192);
    int screenY = this.projectY(this.player.height, 8192, this.cameraHeight);
    Image carFrame;
    if (this.player.height <= 0) {
      // rotation in 0..4096 picks one of 6 frames when player.height is not positive, otherwise
      // one of 7. Rotation 4096 would index one past the end, hence the clamp.
      int frame = 6 * this.player.rotation >> 12;
      if (frame >= 6) {
        frame = 5;
      }
      carFrame = this.runFrames[frame];
    } else {
      int frame = 7 * this.player.rotation >> 12;
      if (frame >= 7) {
        frame = 6;
      }
      carFrame = this.jumpFrames[frame];
    }
    // The car stands on its projected point.
    g.drawImage(carFrame, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
    for (int pi = this.particleLife.length - 1; pi >= 0; pi--) {
      if (this.particleLife[pi] > 0) {
        int px = this.projectX(this.particleX[pi], this.particleDepth[pi]);
        int py = this.projectY(this.particleY[pi], this.particleDepth[pi],
          this.cameraHeight);
        // Particles shrink linearly with remaining life, never below 1 pixel.
        int ps = this.projectSize(24576, this.particleDepth[pi])
          * this.particleLife[pi] / 1000;
        if (ps <= 0) {
          ps = 1;
        }
        g.setColor(6711039);
        g.fillRect(px - (ps >> 1), py - (ps >> 1), ps, ps);
      }
    }
    for (int idx = first; idx <= last; idx++) {
      this.drawSegmentReverse(g, idx);
    }
    if (this.roadFlags > 0) {
      if ((this.roadFlags & 1) != 0) {
        this.drawPerspectiveGrid(g, 8874, 7510);
      }
      for (int side = 0; side < 2; side++) {
        if (side == 0 && (this.roadFlags & 2) == 0) {
          continue;
        }
        if (side == 1 && (this.roadFlags & 4) == 0) {
          continue;
        }
        int off = side * 4096 * 40;
        g.setColor(8978312);
        this.drawHorizonLines(g, 10410, 9898, off);
        g.setColor(65280);
        this.drawHorizonLines(g, 9898, 8874, off);
        g.setColor(34816);
        this.drawHorizonLines(g, 8874, 8192, off);
        g.setColor(8947712);
        this.drawHorizonLines(g, 8192, 7510, off);
        g.setColor(8947848);
        this.drawHorizonLines(g, 7510, 6828, off);
      }
      int hy = this.projectY(0, 8192, this.cameraHeight);
      g.setColor(16777215);
      g.drawLine(0, hy, Main.instance.screenWidth, hy);
      g.drawLine(0, hy + 1, Main.instance.screenWidth, hy + 1);
    }
  }

  /** Finds the index of the first segment that could overlap the screen. */
  private int findFirstVisible() {
    // This is the world x of the screen's left edge at depth 8874, which is the wider of the two
    // segment depths.
    int left = this.unprojectX(0, 8874);
    int idx = this.leftCullIndex;
    // The search first looks back up to 9 slots, clamped at 0, for segments that may have come
    // back into view. Only if none match is the list scanned forward from the cached index.
    int back = -9;
    if (this.leftCullIndex + back < 0) {
      back = -this.leftCullIndex;
    }
    for (; back < 0; back++) {
      if (this.segmentPosition[this.leftCullIndex + back]
        + (this.segmentSpan[this.leftCullIndex + back] >> 1) > left) {
        idx = this.leftCullIndex + back;
        break;
      }
    }
    if (idx == this.leftCullIndex) {
      for (int i = this.leftCullIndex; i < this.segmentCount; i++) {
        if (this.segmentPosition[i]
          + (this.segmentSpan[i] >> 1) > left) {
          idx = i;
          break;
        }
      }
    }
    this.leftCullIndex = idx;
    return idx;
  }

  /** Finds the last segment index that could still be on screen to the right. */
  private int findLastVisible() {
    int right = this.unprojectX(Main.instance.screenWidth, 8874);
    int idx = this.rightCullIndex;
    int fwd = 9;
    // The look-ahead is up to 9 slots, clamped to the last segment. A negative count on an empty
    // track skips the loop.
    if (this.rightCullIndex + fwd > this.segmentCount - 1) {
      fwd = this.segmentCount - 1 - this.rightCullIndex;
    }
    for (; fwd > 0; fwd--) {
      if (this.segmentPosition[this.rightCullIndex + fwd]
        - (this.segmentSpan[this.rightCullIndex + fwd] >> 1) < right) {
        idx = this.rightCullIndex + fwd;
        break;
      }
    }
    if (idx == this.rightCullIndex) {
      for (int i = this.rightCullIndex; i < this.segmentCount; i++) {
        // The first segment starting at or beyond the right edge ends the range at the one before
        // it, never below 0.
        if (this.segmentPosition[i]
          - (this.segmentSpan[i] >> 1) >= right) {
          idx = i - 1;
          if (idx < 0) {
            idx = 0;
          }
          break;
        }
      }
    }
    this.rightCullIndex = idx;
    return idx;
  }

  /**
   * Draws the part of one segment behind the car, between far depth 8874
   * and near depth 7510: posts for type 0, thick lines for type 1, lanes for
   * type 2, models for type 3/4, sprites for type 5 and flags for type 6.
   */
  private void drawSegment(Graphics g, int idx) {
    int nx1 = this.projectX(this.segmentPosition[idx], 8874);
    int ny1 = this.projectY(0, 8874, this.cameraHeight);
    int ny2 = this.projectY(this.segmentHeight[idx], 8874, this.cameraHeight);
    int nw = this.projectSize(this.segmentWidth[idx], 8874);
    int nx2 = this.projectX(this.segmentPosition[idx], 7510);
    int fy1 = this.projectY(0, 7510, this.cameraHeight);
    int fy2 = this.projectY(this.segmentHeight[idx], 7510, this.cameraHeight);
    int fw = this.projectSize(this.segmentWidth[idx], 7510);
    switch (this.segmentType[idx]) {
      case 0:
        g.setColor(5592405);
        g.fillRect(nx1 - nw / 2, ny2, nw, ny1 - ny2);
        g.setColor(10066329);
        int half = nw >> 1;
        if (half == 0) {
          half = 1;
        }
        g.fillRect(nx1 - half / 2, ny2 + 1, half, ny1 - ny2);
        break;
      case 1:
        this.drawThickLine(g, nx1, ny2, nw, nx2, fy2, fw, 10048819);
        break;
      case 2:
        int lx = nx1 - nw / 2;
        int rx = nx2 - fw / 2;
        // One filled strip is drawn per pixel row between the two depths, and low detail halves
        // the count.
        int laneLen = fy1 - ny1;
        if (!this.highDetail) {
          laneLen >>= 1;
          if (laneLen <= 0) {
            laneLen = 1;
          }
        }
        // With a single strip the divisor stays 1, so it takes the near end.
        int lastStep = Math.max(laneLen - 1, 1);
        for (int step = 0; step < laneLen; step++) {
          // Brightness starts at 119 and saturates at 255 just past the middle strips. Red and
          // green are half of blue.
          int bright = 255 * step / lastStep + 119;
          if (bright > 255) {
            bright = 255;
          }
          g.setColor(bright / 2 << 16 | bright / 2 << 8 | bright);
          int x0 = lx + (rx - lx) * step / lastStep;
          int lw = nw + (fw - nw) * step / lastStep;
          int y0 = ny1 + (fy1 - ny1) * step / laneLen;
          int y1 = ny1 + (fy1 - ny1) * (step + 1) / laneLen;
          g.fillRect(x0, y0, lw, y1 - y0);
        }
        int bandH = (fy1 - ny1) / 3;
        if (bandH < 1) {
          bandH = 1;
        }
        int lineThick = bandH >> 1;
        if (lineThick < 1) {
          lineThick = 1;
        }
        for (int band = 0; band < 3; band++) {
          // continue also skips the shift at the loop end, so in low detail band 2 takes band 1's
          // place.
          if (!this.highDetail && band == 1) {
            continue;
          }
          if (band == 0) {
            g.setColor(2245666);
          } else if (band == 1) {
            g.setColor(7838071);
          } else if (band == 2) {
            g.setColor(11193514);
          }
          for (int s = 0; s < lineThick; s++) {
            g.drawLine(lx, ny1 - lineThick / 2 + s,
              lx + nw, ny1 - lineThick / 2 + s);
            g.drawLine(rx, fy1 - lineThick / 2 + s,
              rx + fw, fy1 - lineThick / 2 + s);
          }
          for (int s = 0; s < bandH; s++) {
            g.drawLine(lx - bandH / 2 + s, ny1,
              rx - bandH / 2 + s, fy1);
            g.drawLine(lx + nw - bandH / 2 + s, ny1,
              rx + fw - bandH / 2 + s, fy1);
          }
          // Each band is raised by lineThick, stacking the three bands upward.
          ny1 -= lineThick;
          fy1 -= lineThick;
        }
        break;
      case 3:
        this.firstSprites.drawBack(g, this, this.highDetail,
          this.segmentPosition[idx], 0, this.segmentTimer[idx]);
        break;
      case 4:
        this.secondSprites.drawBack(g, this, this.highDetail,
          this.segmentPosition[idx], 0, this.segmentTimer[idx]);
        break;
      case 5:
        int dx = 0;
        int dy = 0;
        int spread = this.projectSize(16384, 8192);
        for (int j = 0; j < 2; j++) {
          if (this.segmentTimer[idx] > 0) {
            // Shake offsets come from the per-frame counter, centred on 0 within spread, and
            // shrink linearly over the last 416 ms of the timer. This pass draws sprites j = 0 and
            // 1 of four, spaced by thirds between the two depths. drawSegmentReverse draws sprites
            // 2 and 3.
            dx = (this.segmentVelocity[idx] + j) * 30269 % spread;
            dy = (this.segmentVelocity[idx] + j) * 521 % spread;
            dx -= spread >> 1;
            dy -= spread >> 1;
            if (this.segmentTimer[idx] < 416) {
              dx *= this.segmentTimer[idx];
              dy *= this.segmentTimer[idx];
              dx /= 416;
              dy /= 416;
            }
          }
          int px = nx1 + (nx2 - nx1) * j / 3;
          int py = ny1 + (fy1 - ny1) * j / 3;
          g.drawImage(this.bushImage, px + dx, py + dy, Graphics.BOTTOM | Graphics.HCENTER);
        }
        break;
      case 6:
        g.setColor(53248);
        int h = ny1 - ny2;
        // The upper half is half as wide as the lower half.
        g.fillRect(nx1 - nw / 4, ny2, nw / 2, h / 2);
        g.setColor(36864);
        g.fillRect(nx1 - nw / 2, ny2 + h / 2, nw, h - h / 2);
    }
  }

  /**
   * Draws a thick line between two end widths by stacking lines; in high
   * detail a lighter inner line is drawn on top.
   */
  private void drawThickLine(Graphics g, int x1, int y1,
      int w1, int x2, int y2, int w2, int col) {
    if (w1 <= 0) {
      w1 = 1;
    }
    if (w2 <= 0) {
      w2 = 1;
    }
    // One stacked line is drawn per pixel of the wider end, so the band has no gaps.
    int steps = w2;
    if (w1 > w2) {
      steps = w1;
    }
    int lit = 0;
    // High detail keeps col for the outer band and adds 85 per channel for an inner band half as
    // wide. Low detail only brightens col by half, capped at 255.
    if (this.highDetail) {
      int r = col >> 16 & 0xff;
      int gr = col >> 8 & 0xff;
      int b = col & 0xff;
      r += 85;
      gr += 85;
      b += 85;
      lit = r << 16 | gr << 8 | b;
    } else {
      int r = col >> 16 & 0xff;
      int gr = col >> 8 & 0xff;
      int b = col & 0xff;
      r = r * 3 / 2;
      if (r > 255) {
        r = 255;
      }
      gr = gr * 3 / 2;
      if (gr > 255) {
        gr = 255;
      }
      b = b * 3 / 2;
      if (b > 255) {
        b = 255;
      }
      col = r << 16 | gr << 8 | b;
    }
    // Mostly horizontal lines are thickened vertically, and steeper ones horizontally.
    if (abs(x2 - x1) > abs(y2 - y1)) {
      int a1 = y1 - (w1 >> 1);
      int a2 = y2 - (w2 >> 1);
      g.setColor(col);
      for (int s = steps - 1; s >= 0; s--) {
        g.drawLine(x1, a1 + w1 * s / steps, x2, a2 + w2 * s / steps);
      }
      if (this.highDetail) {
        int dw1 = w1 >> 1;
        int dw2 = w2 >> 1;
        a1 = y1 - (dw1 >> 1);
        a2 = y2 - (dw2 >> 1);
        steps >>= 1;
        if (steps <= 0) {
          steps = 1;
        }
        g.setColor(lit);
        for (int s = steps - 1; s >= 0; s--) {
          g.drawLine(x1, a1 + dw1 * s / steps, x2, a2 + dw2 * s / steps);
        }
      }
    } else {
      int b1 = x1 - (w1 >> 1);
      int b2 = x2 - (w2 >> 1);
      g.setColor(col);
      for (int s = steps - 1; s >= 0; s--) {
        g.drawLine(b1 + w1 * s / steps, y1, b2 + w2 * s / steps, y2);
      }
      if (this.highDetail) {
        int dw1 = w1 >> 1;
        int dw2 = w2 >> 1;
        b1 = x1 - (dw1 >> 1);
        b2 = x2 - (dw2 >> 1);
        steps >>= 1;
        if (steps <= 0) {
          steps = 1;
        }
        g.setColor(lit);
        for (int s = steps - 1; s >= 0; s--) {
          g.drawLine(b1 + dw1 * s / steps, y1, b2 + dw2 * s / steps, y2);
        }
      }
    }
  }

  /** Second pass drawn over the car: far posts, solid models, remaining sprites and flags. */
  private void drawSegmentReverse(Graphics g, int idx) {
    int nx1 = this.projectX(this.segmentPosition[idx], 8874);
    int ny1 = this.projectY(0, 8874, this.cameraHeight);
    int nx2 = this.projectX(this.segmentPosition[idx], 7510);
    int fy1 = this.projectY(0, 7510, this.cameraHeight);
    int fy2 = this.projectY(this.segmentHeight[idx], 7510, this.cameraHeight);
    int fw = this.projectSize(this.segmentWidth[idx], 7510);
    switch (this.segmentType[idx]) {
      case 0:
        g.setColor(10066329);
        g.fillRect(nx2 - fw / 2, fy2, fw, fy1 - fy2);
        g.setColor(15658734);
        int half = fw >> 1;
        if (half == 0) {
          half = 1;
        }
        g.fillRect(nx2 - half / 2, fy2 + 1, half, fy1 - fy2);
        break;
      case 3:
        this.firstSprites.drawFront(g, this, this.highDetail,
          this.segmentPosition[idx], 0, this.segmentTimer[idx]);
        break;
      case 4:
        this.secondSprites.drawFront(g, this, this.highDetail,
          this.segmentPosition[idx], 0, this.segmentTimer[idx]);
        break;
      case 5:
        int dx = 0;
        int dy = 0;
        int spread = this.projectSize(16384, 8192);
        for (int j = 2; j < 4; j++) {
          if (this.segmentTimer[idx] > 0) {
            dx = (this.segmentVelocity[idx] + j) * 30269 % spread;
            dy = (this.segmentVelocity[idx] + j) * 521 % spread;
            dx -= spread >> 1;
            dy -= spread >> 1;
            if (this.segmentTimer[idx] < 416) {
              dx *= this.segmentTimer[idx];
              dy *= this.segmentTimer[idx];
              dx /= 416;
              dy /= 416;
            }
          }
          int px = nx1 + (nx2 - nx1) * j / 3;
          int py = ny1 + (fy1 - ny1) * j / 3;
          g.drawImage(this.bushImage, px + dx, py + dy, Graphics.BOTTOM | Graphics.HCENTER);
        }
        break;
      case 6:
        g.setColor(61440);
        int h = fy1 - fy2;
        g.fillRect(nx2 - fw / 4, fy2, fw / 2, h / 2);
        g.setColor(45056);
        g.fillRect(nx2 - fw / 2, fy2 + h / 2, fw, h - h / 2);
    }
  }

  /** Floor grid lines between two depths. */
  private void drawPerspectiveGrid(Graphics g, int d0, int d1) {
    int n = 6;
    int sp = 409600;
    for (int y = 0; y < n; y++) {
      for (int x = 0; x < n * 10; x++) {
        int wx = x * sp / (n - 1);
        int wz = y * sp / (n - 1);
        int px0 = this.projectX(wx, d0);
        int py0 = this.projectY(wz, d0, this.cameraHeight);
        int px1 = this.projectX(wx, d1);
        int py1 = this.projectY(wz, d1, this.cameraHeight);
        // Lines wholly left of the screen are skipped. A row stops once its start is past the
        // right edge.
        if (px0 < 0 && px1 < 0) {
          continue;
        }
        g.setColor(0xff0000 | y * 255 / (n - 1) << 8 | 255);
        g.drawLine(px0, py0, px1, py1);
        if (px0 > Main.instance.screenWidth) {
          break;
        }
      }
    }
  }

  /**
   * Draws horizontal lines at height {@code en} for two depths, joined by
   * lines every 10 world units across the screen.
   */
  private void drawHorizonLines(Graphics g, int d0, int d1, int en) {
    int px = 0;
    int px2 = 0;
    int py0 = this.projectY(en, d0, this.cameraHeight);
    int py1 = this.projectY(en, d1, this.cameraHeight);
    // Lines start one screen width of world units left of the camera, on a multiple of 10 units.
    // They stop once a line projects past the right edge.
    int baseX = (this.cameraX >> 12) - Main.instance.screenWidth;
    int xi = baseX / 10;
    g.drawLine(0, py0, Main.instance.screenWidth, py0);
    g.drawLine(0, py1, Main.instance.screenWidth, py1);
    while (px < Main.instance.screenWidth) {
      int wx = xi * 10 << 12;
      px = this.projectX(wx, d0);
      px2 = this.projectX(wx, d1);
      g.drawLine(px, py0, px2, py1);
      xi++;
    }
  }

  /**
   * Horizontally tiles {@code img} across the screen with depth parallax
   * and added offsets (used for the floor, spectators, ads and foreground).
   */
  private void drawTiledImage(Graphics g, Image img,
      int worldY, int depth, int depthY,
      int yOff, int layerY) {
    int w = img.getWidth();
    int camTile = (this.cameraX >> 12) % Main.instance.screenWidth;
    // projectX(0, depth) gives parallax, so a larger depth scrolls more slowly. Java % can leave
    // this negative, and the loop below brings it to at most 0 so the first tile covers the left
    // edge.
    int remainder = (this.projectX(0, depth) + yOff) % w;
    int x;
    for (x = remainder; x > 0; x -= w) {
    }
    int y = this.projectY(worldY, depthY, this.cameraHeight) + layerY;
    while (x < Main.instance.screenWidth) {
      // y is the layer's bottom edge.
      g.drawImage(img, x, y, Graphics.BOTTOM | Graphics.LEFT);
      x += w;
    }
  }

  /**
   * Pseudo-perspective: subtract camera, apply distance scale
   * ({@link Main#scale} / depth) and recentre horizontally.
   */
  public int projectX(int worldX, int depth) {
    if (depth < 0) {
      throw new RuntimeException("negative depth in projectWorldToScreenX");
    }
    if (depth == 0) {
      depth = 1;
    }
    // Both factors drop their low 6 bits so their product stays within int. The check below
    // divides again and throws if the product has wrapped. Depth 0 is treated as 1. A larger depth
    // gives a smaller offset from the screen centre.
    int rel = worldX - this.cameraX >> 6;
    int scaleUnit = Main.scale >> 6;
    int v1 = rel * scaleUnit;
    int check = v1 / scaleUnit;
    int diff = rel - check;
    if (diff < 0) {
      diff = -diff;
    }
    if (diff > 3) {
      throw new RuntimeException("overflow projectWorldToScreenX");
    }
    return v1 / depth + Main.instance.screenWidth / 2;
  }

  /** Projects world Y to screen Y using the stored horizon offset. */
  public int projectY(int worldY, int depth, int camY) {
    if (depth < 0) {
      throw new RuntimeException("negative depth in projectWorldToScreenX");
    }
    if (depth == 0) {
      depth = 1;
    }
    // This uses the same overflow guard as projectX. Screen rows grow downward, so a larger world
    // y above camY maps to a smaller row. horizonOffset shifts every result by the same amount.
    int rel = worldY - camY >> 6;
    int scaleUnit = Main.scale >> 6;
    int v1 = rel * scaleUnit;
    int check = v1 / scaleUnit;
    int diff = rel - check;
    if (diff < 0) {
      diff = -diff;
    }
    if (diff > 3) {
      throw new RuntimeException("overflow projectWorldToScreenY");
    }
    int v2 = v1 / depth;
    return Main.instance.screenWidth / 2 - v2 + this.horizonOffset;
  }

  /** Scales a world size to screen pixels at a given depth. */
  public int projectSize(int size, int depth) {
    if (depth < 0) {
      throw new RuntimeException("negative depth in projectWorldToScreenX");
    }
    if (depth == 0) {
      depth = 1;
    }
    // No camera offset is applied here, because only a length is scaled.
    int rel = size >> 6;
    int scaleUnit = Main.scale >> 6;
    int v1 = rel * scaleUnit;
    int check = v1 / scaleUnit;
    int diff = rel - check;
    if (diff < 0) {
      diff = -diff;
    }
    if (diff > 3) {
      throw new RuntimeException("overflow projectWorldToScreenX");
    }
    return v1 / depth;
  }

  /** Inverse of {@link #projectX} at a given depth. */
  public int unprojectX(int screenX, int depth) {
    if (depth < 0) {
      throw new RuntimeException("negative depth in projectScreenToWorldX");
    }
    if (depth == 0) {
      depth = 1;
    }
    int centred = screenX - Main.instance.screenWidth / 2;
    // This undoes projectX step by step. Truncation in both directions means a round trip can
    // differ by a few units.
    int scaled = centred * depth / (Main.scale >> 6);
    return (scaled << 6) + this.cameraX;
  }

  private static final int abs(int a) {
    return a >= 0 ? a : -a;
  }
}
