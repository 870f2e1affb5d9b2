/*
 * The wanted level and the police, arrest and death with their outros, the gang member, and the
 * map's switches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class WantedTest
{
   @Before
   public void loadCity() throws Exception
   {
      TestWorld.load(0, 0);
      TestWorld.frames(5);
   }

   /**
    * Returns the first unit of the kind in pool 2, then pool 3, with flag 0x20 set and a negative
    * attrs[2], or null; kind 8 finds a walking cop, kind 6 a police car.
    */
   static Unit police(int kind)
   {
      for (int pool = 2; pool <= 3; pool++)
      {
         for (Unit u = GameEngine.poolHeads[pool]; u != null; u = u.nextUnit)
         {
            if (u.attrs[0] == kind && (u.flags & 0x20) != 0 && u.attrs[2] < 0)
            {
               return u;
            }
         }
      }
      return null;
   }

   static Unit gang()
   {
      // Index 0 of the followers is the gang member.
      return GameEngine.followers[0];
   }

   @Test
   public void crimesRaiseTheWantedLevelAndPoliceHuntThePlayer()
   {
      Unit cop = police(8);
      Unit victim = PedestrianTest.placedAt(264, 264);
      PedestrianTest.faceFromWest(victim);
      for (int i = 0; i < 20 && victim.stats[0] > 0; i++)
      {
         // The target is set again before every press; shooting stops once the victim's health
         // reaches 0, or after 20 shots.
         GameEngine.targetCandidate = victim;
         TestWorld.press(GameEngine.KEY_FIRE);
         TestWorld.frames(2);
      }
      assertTrue(GameEngine.wantedLevel >= 1);
      TestWorld.frames(4);
      // State 6 in attrs[6] is the hunt that setState((byte) 6, target) starts in the other tests.
      assertEquals(6, cop.attrs[6]);
   }

   @Test
   public void policeCarsJoinAtThreeStarsAndWalkersAtOne()
   {
      Unit cop = police(8);
      Unit car = police(6);
      // Event 3 alone gives one star: the walking cop hunts and the car does not; events 5 and 4
      // on top bring three stars.
      GameEngine.triggerEvent(3);
      assertEquals(1, GameEngine.wantedLevel);
      TestWorld.frames(4);
      assertEquals(6, cop.attrs[6]);
      assertEquals(0, car.attrs[6]);
      GameEngine.triggerEvent(5);
      GameEngine.triggerEvent(4);
      assertEquals(3, GameEngine.wantedLevel);
      TestWorld.frames(4);
      assertEquals(6, car.attrs[6]);
   }

   @Test
   public void wantedLevelDecaysAfterAQuietSpell()
   {
      // Event 5 gives two stars from zero; the level drops by one only on the 200th call of
      // decayWanted.
      GameEngine.triggerEvent(5);
      assertEquals(2, GameEngine.wantedLevel);
      for (int i = 0; i < 199; i++)
      {
         GameEngine.decayWanted();
      }
      assertEquals(2, GameEngine.wantedLevel);
      GameEngine.decayWanted();
      assertEquals(1, GameEngine.wantedLevel);
      // A new crime restarts the quiet spell.
      for (int i = 0; i < 150; i++)
      {
         GameEngine.decayWanted();
      }
      // 150 calls, a crime, then 150 more: 300 calls in all, but neither run reaches 200, so the
      // level stays at 1.
      GameEngine.triggerEvent(0);
      for (int i = 0; i < 150; i++)
      {
         GameEngine.decayWanted();
      }
      assertEquals(1, GameEngine.wantedLevel);
   }

   @Test
   public void arrestInASlowCarEndsBustedAndTheCityRestarts()
   {
      Unit cop = police(8);
      Unit parked = VehicleTest.car(5, 1);
      VehicleTest.enter(parked);
      assertSame(parked, GameEngine.player);
      GameEngine.triggerEvent(3);
      cop.posX = parked.posX + (30 << 8);
      cop.posY = parked.posY;
      // A cop 30 px east is set hunting the standing car, so the arrest comes within the 60
      // frames.
      cop.setState((byte) 6, parked);
      for (int i = 0; i < 60 && !GameEngine.busted; i++)
      {
         TestWorld.frames(1);
      }
      assertTrue(GameEngine.busted);
      assertEquals(GameEngine.text(1), "BUSTED");
      TestWorld.frames(1);
      // During the outro nobody shoots.
      assertTrue(GameEngine.holdFire);
      // After 45 more frames the outro is over: the player is a unit with attrs[0] 4 again, not
      // the car (3), the stars are cleared and play resumes.
      TestWorld.frames(45);
      assertFalse(GameEngine.busted);
      assertEquals(4, GameEngine.player.attrs[0]);
      assertEquals(0, GameEngine.wantedLevel);
      assertEquals(GameEngine.MODE_PLAY, GameEngine.gameState);
   }

   @Test
   public void aPoliceCarHeldStillDoesNotTurnNorTouchTheDrivenCar()
   {
      Unit car = police(6);
      Unit parked = VehicleTest.car(5, 1);
      VehicleTest.enter(parked);
      TestWorld.hold(GameEngine.KEY_UP, 20);
      // A gear above 0, recorded to show afterwards that the police car never touched the driven
      // car.
      int gear = parked.attrs[17];
      assertTrue(gear > 0);
      // South of the player and facing east, so it would turn toward north once its wait is over
      car.posX = parked.posX;
      car.posY = parked.posY + (120 << 8);
      car.setFacing(0);
      car.setState((byte) 6, parked);
      for (int i = 0; i < 8; i++)
      {
         // Zeroing the speed before each direct update holds the car still, and only this unit
         // runs; its facing in attrs[1] must stay 0.
         car.forwardSpeed = 0;
         car.update();
      }
      assertEquals(0, car.attrs[1]);
      assertEquals(gear, parked.attrs[17]);
   }

   @Test
   public void deathEndsWastedAndTheCityRestartsWithFullHealth()
   {
      Unit p = GameEngine.player;
      // The amount sits above the low byte: 6 | 120 << 8 deals 120, more than the full 100, so the
      // player dies; the outro outlasts 20 frames and ends within 45.
      p.onMessage(6 | 120 << 8, null);
      assertTrue(GameEngine.gameOver);
      TestWorld.frames(20);
      assertTrue(GameEngine.gameOver);
      TestWorld.frames(25);
      assertFalse(GameEngine.gameOver);
      assertEquals(100, GameEngine.player.stats[0]);
   }

   @Test
   public void gangMemberFollowsThenAttacksTheTarget()
   {
      Unit member = gang();
      Unit victim = PedestrianTest.placedAt(264, 264);
      assertEquals(2, member.attrs[6]);
      Unit p = GameEngine.player;
      // The player walks off west along the park's north sidewalk; the member keeps up.
      p.posX = 600 << 8;
      p.posY = 600 << 8;
      // Thirty frames walking west open a gap, kept as a squared distance; 60 more frames must
      // halve it.
      TestWorld.hold(GameEngine.KEY_LEFT, 30);
      int behind = member.distSqTo(p);
      TestWorld.frames(60);
      assertEquals(2, member.attrs[6]);
      assertTrue(member.distSqTo(p) < behind / 2);
      // The victim stands still 60 px west and the player turns toward it; up to 40 frames wait
      // for the first hit.
      victim.posX = p.posX - (60 << 8);
      victim.posY = p.posY;
      victim.setForwardSpeed(0);
      p.setFacing(8);
      int health = victim.stats[0];
      for (int i = 0; i < 40 && victim.stats[0] == health; i++)
      {
         TestWorld.frames(1);
      }
      assertSame(victim, GameEngine.targetCandidate);
      assertTrue(victim.stats[0] < health);
   }

   @Test
   public void gangMemberRidesInTheCarAndGetsOutWithThePlayer()
   {
      Unit member = gang();
      Unit parked = VehicleTest.car(5, 1);
      VehicleTest.enter(parked);
      // It rides in the car, drawn by no slot, and gets out beside it.
      assertEquals(1, member.attrs[6]);
      assertEquals(0, member.attrs[9]);
      TestWorld.hold(GameEngine.KEY_UP, 20);
      TestWorld.press(1);
      assertEquals(2, member.attrs[6]);
      assertTrue(member.attrs[9] > 0);
      // 3600 is 60 squared, so the member gets out within 60 px of the car.
      assertTrue(member.distSqTo(parked) < 3600);
   }

   @Test
   public void switchesProtectThePlayerAndTheDrivenCar()
   {
      Unit p = GameEngine.player;
      // Bit 1 of mapFlags blocks the 30 damage of message 6 to the walker; with it cleared, health
      // goes from 100 to 70. Bit 2 does the same for message 9 to the driven car.
      GameEngine.mapFlags = 1 << 1;
      p.onMessage(6 | 30 << 8, null);
      assertEquals(100, p.stats[0]);
      GameEngine.mapFlags = 0;
      p.onMessage(6 | 30 << 8, null);
      assertEquals(70, p.stats[0]);
      Unit parked = VehicleTest.car(5, 1);
      VehicleTest.enter(parked);
      GameEngine.mapFlags = 1 << 2;
      parked.onMessage(9 | 30 << 8, null);
      assertEquals(100, parked.stats[0]);
      GameEngine.mapFlags = 0;
      parked.onMessage(9 | 30 << 8, null);
      assertEquals(70, parked.stats[0]);
      // The pound key toggles the debug view with walking through walls.
      GameEngine.instance.keyPressed(35);
      GameEngine.step();
      assertTrue(GameEngine.showDebug && GameEngine.hasFlag(9));
      // Flag 9 must survive loading the race map.
      GameEngine.loadArea(1, 0);
      assertTrue(GameEngine.hasFlag(9));
   }
}
