/**
 * A tween: a point that waits delayMs, slides from its start to its target over durationMs, stays
 * there, and can later slide out to a leave point.
 * state: 0 waiting the delay, 1 moving in, 2 arrived, 4 leaving, 5 gone (not visible), 6 parked
 * (set from outside, left alone here). 3 is not used.
 */
final class Sprite {
   int x;
   int y;
   int targetX;
   int targetY;
   int anchor;
   int state;
   boolean visible;
   private int startX;
   private int startY;
   private int duration;
   private int delay;
   // time since construction, or since the leave was requested while state is 4
   private int elapsed;
   // the leave starts from where the sprite was when it was requested
   private int fromX;
   private int fromY;
   private int leaveX;
   private int leaveY;
   private int leaveDuration;
   private int leaveDelay;


   Sprite(int startX, int startY, int endX, int endY, int durationMs, int delayMs, int anchor) {
      this.x = this.startX = startX;
      this.y = this.startY = startY;
      this.targetX = endX;
      this.targetY = endY;
      this.duration = durationMs;
      this.delay = delayMs;
      this.anchor = anchor;
      this.state = 0;
      this.visible = true;
   }


   void update(long dt) {
      // States 2, 5 and 6 are left unchanged by update.
      if (state == 0 || state == 1) {
         elapsed += dt;
         if (elapsed < delay) {
            return;
         }
         state = 1;
         // Time past the delay, so a step that ends the delay also moves the sprite.
         int t = elapsed - delay;
         if (t >= duration) {
            x = targetX;
            y = targetY;
            state = 2;
            return;
         }
         // Integer division truncates: start 0, target 100, duration 300 and t 100 give 33. A
         // duration of 0 never reaches here, because t >= 0 has already snapped the sprite.
         x = startX + (targetX - startX) * t / duration;
         y = startY + (targetY - startY) * t / duration;
      } else if (state == 4) {
         elapsed += dt;
         if (elapsed < leaveDelay) {
            return;
         }
         int t = elapsed - leaveDelay;
         if (t >= leaveDuration) {
            x = leaveX;
            y = leaveY;
            state = 5;
            visible = false;
            return;
         }
         x = fromX + (leaveX - fromX) * t / leaveDuration;
         y = fromY + (leaveY - fromY) * t / leaveDuration;
      }
   }


   // Snaps an entering sprite to its target and a leaving one to its leave point.
   void finish() {
      if (state == 0 || state == 1) {
         x = targetX;
         y = targetY;
         state = 2;
      } else if (state == 4) {
         x = leaveX;
         y = leaveY;
         state = 5;
         visible = false;
      }
   }


   // Slides back out toward the start point.
   void moveOut(int durationMs, int delayMs) {
      moveTo(durationMs, delayMs, startX, startY);
   }


   // Slides out toward (destX, destY) from the current position; ignored once leaving or gone.
   void moveTo(int durationMs, int delayMs, int destX, int destY) {
      // A sprite in state 0 or 1 may still leave; it starts from its current, possibly partial,
      // position. Parked sprites are ignored like leaving ones.
      if (state > 2) {
         return;
      }
      fromX = x;
      fromY = y;
      leaveX = destX;
      leaveY = destY;
      leaveDuration = durationMs;
      leaveDelay = delayMs;
      // elapsed restarts so that leaveDelay counts from this request.
      elapsed = 0;
      state = 4;
   }
}
