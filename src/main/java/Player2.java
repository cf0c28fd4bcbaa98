/*
 * Runs a player-controlled fighter that walks, dashes, grabs enemies or the boss, and chains
 * attacks, once per frame. Each tick banks overflow energy into cells, counts down the combo
 * display and boost timers, reads keys in handleInput, then advances the state machine in
 * updateState, clamps x and steps the animation. The behaviour state, health, energy, combo and
 * grab target (owner, targetIndex) are static, so every instance shares them. A dash grab runs
 * 10/13, then 14, then 16, 18 or 23, driving the held target through setEnemyState/setBossAction
 * and dealing damage through addValue. render recomputes the hitboxes that the next tick's
 * collision checks read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields such as posX, posY, facing, hitBox, frameWidth and maxHealth are not declared here and
 * come from Entity.
 */
public class Player2 extends Entity {

	/**
	 * applyState always plays the animation whose index equals the state, and updateState reads
	 * animator.frame and isFinished() to time hits and transitions.
	 */
	public AnimatedSprite animator;

	// 1：抓住玩家角色，2：抓住敌人
	public static byte owner = -1;
	/**
	 * Shared by all instances. It starts at -11 until the constructor's setState(0), which goes
	 * through applyState(-1) first because -11 is neither 0 nor 12.
	 */
	public static byte state = -11;

	public final byte primaryCode;
	public final byte secondaryCode;

	public static byte idleTime = 10;
	public static byte dashSpeed = 10;
	/**
	 * Damage passed to addValue at the finishing frame of grab states 16 (frame 46) and 23 (frame
	 * 31).
	 */
	public static byte shotPower = 60;
	public static byte baseSpeed = 20;
	/**
	 * Damage passed to addValue at frame 9 of the state 18 throw.
	 */
	public static byte attackDamage = 50;
	public static byte climbSpeed = 15;
	public static byte dashDelay = 20;
	public static byte fallSpeed = 30;
	// 伤害倍数
	public static byte damageMultiplier = 1;

	/**
	 * Per-tick horizontal step of handleMovement when not boosting; boostSpeed replaces it while
	 * boosting.
	 */
	public byte walkSpeed;
	/**
	 * Per-tick vertical step; boostClimbSpeed replaces it while boosting.
	 */
	public byte verticalSpeed;
	public byte boostSpeed;
	public byte boostClimbSpeed;
	/**
	 * Dash step per tick in state 14; boostDashStep is used while boosting. Over the 10 dash ticks
	 * that gives 10 × 10 = 100 px, or 130 px boosted.
	 */
	public byte dashStep;
	public byte boostDashStep;
	/**
	 * Counts the state 14 dash down from 10; it is reset to 10 on exit and by every grab.
	 */
	public byte dashTicks;
	public final byte maxDashTicks;
	/**
	 * Size of the attack and grab boxes built in updateHitboxes.
	 */
	public byte attackWidth;
	public byte attackHeight;
	/**
	 * Forward steps for combo states 20, 21 and 22 respectively, applied on frames 2–3, 2–5 and
	 * 2–10.
	 */
	public byte modeA;
	public byte modeB;
	public byte modeC;

	public static int maxEnergy = 100;
	/**
	 * Capacity of energyByte; tick banks anything above it as an energy cell.
	 */
	public static int energyLimitByte = 100;

	/**
	 * Static, so set by the latest constructor; state 8 reads it to decide death.
	 */
	public static int health;
	/**
	 * Moves cost 5 or 10 from here. When it is short, one cell is broken into 100 first: 3 energy
	 * with 1 cell pays 10 as cells 0, energy 93.
	 */
	public static int energyByte = 0;

	// 操作模式
	public static int currentControlMode = 1;

	public static boolean isBlocked = false;

	public static byte blending = 0;

	/**
	 * tick only banks a cell while energyCells is below this cap.
	 */
	public static byte maxEnergyCells = 1;
	public static byte energyCells = 1;
	/**
	 * Set when handleInput spends 4 cells. tick clears it when chargeTimer runs out, and movement,
	 * dash steps and grab choice read it.
	 */
	public static boolean boosting = false;

	public static boolean isFalling = false;
	/**
	 * Multiplied into both charge timers once, at class initialisation, so changing it later does
	 * not rescale them.
	 */
	public static byte waveEnabled = 1;
	// 加速状态持续时间
	public static int chargeMaxTime = 320 * Player2.waveEnabled;
	/**
	 * Counts down once per tick while boosting, 320 ticks with waveEnabled 1, and is refilled from
	 * chargeMaxTime on expiry.
	 */
	public static int chargeTimer = 320 * Player2.waveEnabled;
	/**
	 * Together with !jumpLocked, this gates the key 4 move into state 19. Only state 9 sets it,
	 * and only when GameCanvas.unlocked[1] is true.
	 */
	public static boolean needsRefresh = false;

	public byte spreadDistance;

	// 连击数
	public static int currentCombo = 0;

	/**
	 * While true, tick counts displayTicks down. From 32 it takes 33 ticks to reach -1, which
	 * hides the digits and zeroes the combo.
	 */
	public static boolean timerRunning = false;
	public static byte displayTicks = 32;
	/**
	 * spawnWave maps each entry 0–9 to digit actor kinds 10–19.
	 */
	public static int[] lastPattern = GameUtil.buildPattern(Player2.currentCombo, 1);
	/**
	 * Frame-triggered effects compare against this so they fire once per frame number, not on
	 * every tick the animator stays on it. It is static and only records the latest triggered
	 * frame.
	 */
	public static int lastFrame = 0;
	/**
	 * Set when the key 4 move is used and cleared in state 9, so the move is available once per
	 * such recovery.
	 */
	public static boolean jumpLocked = false;

	public boolean isAirborne;
	/**
	 * tryGrab refuses grabs while true; states 0 and 1 clear it.
	 */
	public boolean isStunned;
	/**
	 * Progress of the state 24–28 chain. The mode handlers raise it on presses, and updateState
	 * reads it when each animation ends to pick the next state or return to 0.
	 */
	public byte phase;
	/**
	 * Progress of the state 20–22 chain, which handleFire raises and updateState reads the same
	 * way.
	 */
	public byte subPhase;
	/**
	 * Index into GameCanvas.enemySprites of the held enemy. It is -1 when none, and
	 * findEnemyInRange sets it.
	 */
	public static int targetIndex = -1;
	/**
	 * Horizontal distance in pixels at which grabEnemy and grabBoss place the target in front of
	 * this entity.
	 */
	public byte valueOffset;
	/**
	 * Chooses what a dash grab turns into. Key 1024 sets 16 and key 256 sets 18, and tryGrab reads
	 * it.
	 */
	public byte activeState;

	/**
	 * Writes startHealth into both the shared static health and maxHealth, then enters state 0.
	 * Because state is static, this also resets the state of any other instance.
	 */
	public Player2(String spriteDef, Image heroImage, int startHealth) {
		primaryCode = 32;
		secondaryCode = 33;
		walkSpeed = 7;
		verticalSpeed = 4;
		boostSpeed = 10;
		boostClimbSpeed = 7;
		dashStep = 10;
		boostDashStep = 13;
		dashTicks = 10;
		maxDashTicks = 10;
		attackWidth = 60;
		attackHeight = 60;
		modeA = 5;
		modeB = 10;
		modeC = 12;
		spreadDistance = 4;
		isAirborne = false;
		isStunned = false;
		phase = 0;
		subPhase = 0;
		valueOffset = 45;
		activeState = -1;

		mode = 99;

		// 当前血量
		Player2.health = startHealth;
		maxHealth = startHealth;

		active = true;

		animator = new AnimatedSprite(spriteDef);

		// From the initial -11 this applies animation 255 (from -1) and then animation 0.
		setState((byte) 0);

		items = new Vector<>();
	}

	/** 行为状态机 */
	public void updateState() {
		// Runs after handleInput each tick, so a state chosen by input this tick gets its first
		// step at once, and before animator.advanceFrame, so frame checks see the frame shown last
		// render. Most states wait for animator.isFinished() and chain on: 10→13→14→15, 11→12,
		// 7→8→9→0.
		switch (state) {
		case 0:
			isStunned = false;
			Player2.targetIndex = -1;
			phase = 0;
			subPhase = 0;
			// Idle clears grab and chain progress every tick and switches to the boost idle state
			// 12 while boosting. When not boosting, setState(0) re-applies animation 0, which also
			// covers tick's direct drop from 12 to 0.
			if (boosting) {
				setState((byte) 12);
				break;
			}
			if (!boosting) {
				setState((byte) 0);
			}
			break;

		case 1:
			isStunned = false;
			phase = 0;
			subPhase = 0;
			// Walking returns to idle as soon as no key is held.
			if (!GameCanvas.anyKeyDown()) {
				setState((byte) 0);
			}
			break;

		case 7:
			if (isFacingRight()) {
				// Recoil moves 2 px per tick opposite to the facing direction until the animation
				// ends.
				posX -= 2;
			} else {
				posX += 2;
			}
			if (animator.isFinished()) {
				setState((byte) 8);
			}
			break;

		case 8:
			phase = 0;
			subPhase = 0;
			// With no health left the state stays at 8 and requests screen 15 from GameCanvas on
			// every tick. Achievement 12 is granted only while its stage flag is unset.
			if (health <= 0) {
				// 生命小于等于0,判定死亡，切换场景到失败界面
				GameCanvas.pendingState = 15;
				GameCanvas.stageOver = false;
				if (!Achievement.stageFlags[12]) {
					GameCanvas.grantAchievement(12);
				}
				break;
			}
			if (animator.isFinished()) {
				setState((byte) 9);
			}
			break;

		case 9:
			if (animator.isFinished()) {
				if (GameCanvas.unlocked[1]) {
					jumpLocked = false;
					needsRefresh = true;
				}
				setState((byte) 0);
			}
			break;

		case 10:
			if (animator.isFinished()) {
				setState((byte) 13);
			}
			break;

		case 11:
			if (animator.isFinished()) {
				setState((byte) 12);
			}
			break;

		case 12:
			// State 12 has no exit of its own. tick drops it to 0 when the boost ends, and
			// movement keys switch it to 1.
			Player2.targetIndex = -1;
			phase = 0;
			subPhase = 0;
			break;

		case 13:
			if (animator.isFinished()) {
				setState((byte) 14);
			}
			break;

		case 14:
			// 冲刺
			dashTicks--;
			if (isFacingRight()) {
				if (boosting) {
					posX += boostDashStep;
				} else {
					posX += dashStep;
				}
			} else if (boosting) {
				posX -= boostDashStep;
			} else {
				posX -= dashStep;
			}
			if (dashTicks <= 0) {
				setState((byte) 15);
				dashTicks = 10;
			}
			tryGrab();
			break;

		case 15:
			if (animator.isFinished()) {
				setState((byte) 0);
			}
			break;

		case 16:
			// Frames 3, 5, 8, 12, 17, 22 and 27 are hits: each new one raises the combo, adds
			// actor kind 9 50 px above the target and sets it to action 13. Other frames below 35
			// hold it with action 8, frame 35 uses 7, and frame 46 deals shotPower. All of this
			// runs only while the grab flag set by grabBoss or grabEnemy is on.
			switch (owner) {
			case 1:
				if (GameCanvas.boss.isFalling) {
					if (animator.frame != 3 && animator.frame != 5 && animator.frame != 8 && animator.frame != 12
							&& animator.frame != 17 && animator.frame != 22 && animator.frame != 27) {
						if (animator.frame < 35) {
							setBossAction((byte) 8);
							break;
						}
						if (animator.frame == 35) {
							setBossAction((byte) 7);
							break;
						}
						if (animator.frame == 46) {
							// lastFrame guards only spawnWave; the action, damage and shake run on
							// every tick the animator reports frame 46.
							if (lastFrame != animator.frame) {
								lastFrame = animator.frame;
								spawnWave();
							}
							if (posX > GameCanvas.boss.posX) {
								GameCanvas.boss.facingLeft = false;
							} else {
								GameCanvas.boss.facingLeft = true;
							}
							setBossAction((byte) 2);
							addValue((int) shotPower);
							GameCanvas.startShake();
						}
						break;
					}
					if (lastFrame != animator.frame) {
						lastFrame = animator.frame;
						spawnWave();
					}
					GameCanvas.addActor(new Actor(GameCanvas.boss.getX(), GameCanvas.boss.getY() - 50,
							(byte) 9, 0));
					setBossAction((byte) 13);
				}
				break;
			case 2:
				if (((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).isAlerted) {
					if (animator.frame != 3 && animator.frame != 5 && animator.frame != 8 && animator.frame != 12
							&& animator.frame != 17 && animator.frame != 22 && animator.frame != 27) {
						if (animator.frame < 35) {
							setEnemyState(Player2.targetIndex, (byte) 8);
							break;
						}
						if (animator.frame == 35) {
							setEnemyState(Player2.targetIndex, (byte) 7);
							break;
						}
						if (animator.frame == 46) {
							if (lastFrame != animator.frame) {
								lastFrame = animator.frame;
								spawnWave();
							}
							if (posX > ((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).posX) {
								((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).facingLeft = false;
							} else {
								((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).facingLeft = true;
							}
							setEnemyState(Player2.targetIndex, (byte) 2);
							addValue((int) shotPower);
							GameCanvas.startShake();
						}
						break;
					}
					if (lastFrame != animator.frame) {
						lastFrame = animator.frame;
						spawnWave();
					}
					GameCanvas.addActor(new Actor(((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).getX(),
							((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).getY() - 50, (byte) 9, 0));
					setEnemyState(Player2.targetIndex, (byte) 13);
				}
				break;
			default:
				break;
			}

			// Ending the grab sequence also ends the combo count.
			if (animator.isFinished()) {
				currentCombo = 0;
				setState((byte) 0);
			}
			break;

		case 17:
			if (animator.isFinished()) {
				setState((byte) 0);
			}
			break;

		case 18:
			switch (owner) {
			case 1:
				if (GameCanvas.boss.isFalling) {
					if (animator.frame > 1 && animator.frame < 6) {
						setBossAction((byte) 8);
						// Frames 2 to 5 push the held boss 5 px away from this entity each tick.
						if (GameCanvas.boss.posX > posX) {
							GameCanvas.boss.posX += 5;
						} else {
							GameCanvas.boss.posX -= 5;
						}
					} else if (animator.frame >= 7 && animator.frame < 9) {
						setBossAction((byte) 5);
					}
					if (animator.frame == 9) {
						// The throw adds to the combo only when a combo of at least 2 is already
						// running.
						if (currentCombo > 1 && lastFrame != animator.frame) {
							lastFrame = animator.frame;
							spawnWave();
						}
						setBossAction((byte) 11);
						addValue((int) attackDamage);
						GameCanvas.startShake();
					}
				}
				if (animator.isFinished()) {
					setState((byte) 0);
				}
				return;
			case 2:
				// The target index is pulled back to the last element if the enemy list has shrunk
				// since the grab.
				if (Player2.targetIndex > GameCanvas.enemySprites.size() - 1) {
					Player2.targetIndex = GameCanvas.enemySprites.size() - 1;
				}
				if (((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).isAlerted) {
					// Unlike the boss branch, which starts at frame 2, enemies are pushed from
					// frame 1.
					if (animator.frame >= 1 && animator.frame < 6) {
						setEnemyState(Player2.targetIndex, (byte) 8);
						if (((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).posX > posX) {
							((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).posX += 5;
						} else {
							((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).posX -= 5;
						}
					} else if (animator.frame >= 7 && animator.frame < 9) {
						setEnemyState(Player2.targetIndex, (byte) 5);
					}
					if (animator.frame == 9) {
						if (currentCombo > 1 && lastFrame != animator.frame) {
							lastFrame = animator.frame;
							spawnWave();
						}
						setEnemyState(Player2.targetIndex, (byte) 11);
						addValue((int) attackDamage);
						GameCanvas.startShake();
					}
				}
				if (animator.isFinished()) {
					setState((byte) 0);
				}
				return;
			default:
				return;
			}

		case 19:
			// There is no lastFrame check here, so an actor kind 1 is added on every tick the
			// frame reads 3; its last argument is 0 facing right and 1 facing left.
			if (animator.frame == 3) {
				if (isFacingRight()) {
					GameCanvas.addActor(new Actor(0, 0, (byte) 1, 0));
				} else {
					GameCanvas.addActor(new Actor(0, 0, (byte) 1, 1));
				}
			}
			if (animator.isFinished()) {
				setState((byte) 0);
			}
			break;

		case 20:
			if (animator.isFinished()) {
				// subPhase 1 means no follow-up press arrived, so the chain ends. subPhase 2 means
				// handleFire queued the next hit, which costs 5 energy here without the cell
				// borrowing used elsewhere.
				if (subPhase == 1) {
					setState((byte) 0);
					subPhase = 0;
				} else if (subPhase == 2) {
					energyByte -= 5;
					setState((byte) 21);
				}
				if (currentCombo > 0) {
				}
			}

			// Steps forward modeA px on frames 2 and 3.
			if (animator.frame > 1 && animator.frame < 4) {
				if (isFacingRight() == true) {
					posX += modeA;
				} else {
					posX -= modeA;
				}
			}
			break;

		case 21:
			if (animator.isFinished()) {
				// subPhase 3, queued by a press during state 21, continues to the last hit, state
				// 22.
				if (subPhase == 2) {
					setState((byte) 0);
					subPhase = 0;
				} else if (subPhase == 3) {
					energyByte -= 5;
					setState((byte) 22);
				}
				if (currentCombo > 0) {
				}
			}

			if (animator.frame > 1 && animator.frame < 6) {
				if (isFacingRight() == true) {
					posX += modeB;
				} else {
					posX -= modeB;
				}
			}
			break;

		case 22:
			if (animator.isFinished()) {
				if (subPhase == 3) {
					setState((byte) 0);
					subPhase = 0;
				}
				if (currentCombo > 0) {
				}
			}

			if (animator.frame > 1 && animator.frame < 11) {
				if (isFacingRight() == true) {
					posX += modeC;
				} else {
					posX -= modeC;
				}
			}
			break;

		case 23:
			switch (owner) {
			case 1:
				if (GameCanvas.boss.isFalling) {
					// Frames 9 and 13 add actor kind 23 facing right or 24 facing left, and frames
					// 7 and 11 the reverse. Frames 15, 23, 27 and 31 add both kinds and raise the
					// combo twice.
					if ((animator.frame == 9 || animator.frame == 13) && lastFrame != animator.frame) {
						lastFrame = animator.frame;
						if (isFacingRight()) {
							GameCanvas.addActor(new Actor(getX(), getY(), (byte) 23, 0));
						} else {
							GameCanvas.addActor(new Actor(getX(), getY(), (byte) 24, 0));
						}
						spawnWave();
					}

					if ((animator.frame == 7 || animator.frame == 11) && lastFrame != animator.frame) {
						lastFrame = animator.frame;
						spawnWave();
						if (isFacingRight()) {
							GameCanvas.addActor(new Actor(getX(), getY(), (byte) 24, 0));
						} else {
							GameCanvas.addActor(new Actor(getX(), getY(), (byte) 23, 0));
						}
					}

					if ((animator.frame == 15 || animator.frame == 23 || animator.frame == 27 || animator.frame == 31)
							&& lastFrame != animator.frame) {
						lastFrame = animator.frame;
						spawnWave();
						GameCanvas.addActor(new Actor(getX(), getY(), (byte) 23, 0));
						GameCanvas.addActor(new Actor(getX(), getY(), (byte) 24, 0));
						spawnWave();
					}

					// Before frame 3 the target gets action 7, and at frame 3 action 8 with a 5 px
					// pull toward this entity. Frames 4–30 snap it to this x with action 5, and
					// frame 31 deals shotPower with action 11.
					if (animator.frame < 3) {
						setBossAction((byte) 7);
					} else if (animator.frame == 3) {
						setBossAction((byte) 8);
						if (GameCanvas.boss.posX < posX) {
							GameCanvas.boss.posX += 5;
						} else {
							GameCanvas.boss.posX -= 5;
						}
					} else if (animator.frame == 31) {
						setBossAction((byte) 11);
						addValue((int) shotPower);
						GameCanvas.startShake();
					} else if (animator.frame > 3 && animator.frame < 31) {
						GameCanvas.boss.posX = posX;
						setBossAction((byte) 5);
					}

					// This records the frame when it is one of the listed frames not yet recorded.
					// That adds frames 3 and 16 to the ones already recorded above.
					if (animator.frame != 3 && animator.frame != 7 && animator.frame != 9 && animator.frame != 11
							&& animator.frame != 13 && animator.frame != 15 && animator.frame != 16
							&& animator.frame != 23 && animator.frame != 27 && animator.frame != 31
							|| lastFrame == animator.frame) {
						break;
					}
					lastFrame = animator.frame;
				}
				break;
			case 2:
				// In the enemy branch the actors and combo are not gated by isAlerted; only the
				// target's movement and damage are.
				if ((animator.frame == 9 || animator.frame == 13) && lastFrame != animator.frame) {
					lastFrame = animator.frame;
					if (isFacingRight()) {
						GameCanvas.addActor(new Actor(getX(), getY(), (byte) 23, 0));
					} else {
						GameCanvas.addActor(new Actor(getX(), getY(), (byte) 24, 0));
					}
					spawnWave();
				}

				if ((animator.frame == 7 || animator.frame == 11) && lastFrame != animator.frame) {
					lastFrame = animator.frame;
					spawnWave();
					if (isFacingRight()) {
						GameCanvas.addActor(new Actor(getX(), getY(), (byte) 24, 0));
					} else {
						GameCanvas.addActor(new Actor(getX(), getY(), (byte) 23, 0));
					}
				}

				if ((animator.frame == 15 || animator.frame == 23 || animator.frame == 27 || animator.frame == 31)
						&& lastFrame != animator.frame) {
					lastFrame = animator.frame;
					spawnWave();
					GameCanvas.addActor(new Actor(getX(), getY(), (byte) 23, 0));
					GameCanvas.addActor(new Actor(getX(), getY(), (byte) 24, 0));
					spawnWave();
				}

				if (((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).isAlerted) {
					if (animator.frame < 3) {
						setEnemyState(Player2.targetIndex, (byte) 7);
					} else if (animator.frame == 3) {
						setEnemyState(Player2.targetIndex, (byte) 8);
						if (((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).posX < posX) {
							((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).posX += 5;
						} else {
							((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).posX -= 5;
						}
					} else if (animator.frame == 31) {
						setEnemyState(Player2.targetIndex, (byte) 11);
						addValue((int) shotPower);
						GameCanvas.startShake();
					} else if (animator.frame > 3 && animator.frame < 31) {
						((Enemy) GameCanvas.enemySprites.elementAt(Player2.targetIndex)).posX = posX;
						setEnemyState(Player2.targetIndex, (byte) 5);
					}

					if (animator.frame != 3 && animator.frame != 7 && animator.frame != 9 && animator.frame != 11
							&& animator.frame != 13 && animator.frame != 15 && animator.frame != 16
							&& animator.frame != 23 && animator.frame != 27 && animator.frame != 31
							|| lastFrame == animator.frame) {
						break;
					}
					lastFrame = animator.frame;
				}
				break;
			default:
				break;
			}

			if (animator.isFinished()) {
				currentCombo = 0;
				setState((byte) 0);
			}
			break;

		case 24:
			if (animator.isFinished()) {
				// The light chain ends when the chain counter still equals the step's own level. A
				// higher value steps forward by spreadDistance, adds to the combo if the attack
				// box touches a target, and moves to the next state; in 25 and 26 a value of 5
				// skips straight to 28.
				if (phase == 1) {
					setState((byte) 0);
					phase = 0;
					break;
				}
				if (phase == 2) {
					if (collidesWithEnemy()) {
						spawnWave();
					}
					moveBy(spreadDistance);
					setState((byte) 25);
				}
			}
			break;

		case 25:
			if (animator.isFinished()) {
				if (phase == 2) {
					setState((byte) 0);
					phase = 0;
					break;
				}
				if (phase == 3) {
					if (collidesWithEnemy()) {
						spawnWave();
					}
					moveBy(spreadDistance);
					setState((byte) 26);
					break;
				}
				if (phase == 5) {
					if (collidesWithEnemy()) {
						spawnWave();
					}
					moveBy(spreadDistance);
					setState((byte) 28);
				}
			}
			break;

		case 26:
			if (animator.isFinished()) {
				if (phase == 3) {
					setState((byte) 0);
					phase = 0;
					break;
				}
				if (phase == 4) {
					if (collidesWithEnemy()) {
						spawnWave();
					}
					moveBy(spreadDistance);
					setState((byte) 27);
					break;
				}
				if (phase == 5) {
					if (collidesWithEnemy()) {
						spawnWave();
					}
					moveBy(spreadDistance);
					setState((byte) 28);
				}
			}
			break;

		case 27:
			if (animator.isFinished()) {
				if (phase == 4) {
					setState((byte) 0);
					phase = 0;
					break;
				}
				if (phase == 5) {
					if (collidesWithEnemy()) {
						spawnWave();
					}
					moveBy(spreadDistance);
					setState((byte) 28);
				}
			}
			break;

		case 28:
			if (animator.isFinished() && phase == 5) {
				setState((byte) 0);
				phase = 0;
			}
			break;

		default:
			break;
		}
	}

	/** 对被抓住的目标造成伤害 */
	public static void addValue(int i) {
		// Scales the amount by damageMultiplier and applies it to the held boss (owner 1) or held
		// enemy (owner 2): shotPower 60 × 1 deals 60.
		switch (owner) {
		case 1:
			GameCanvas.boss.takeDamage(i * damageMultiplier);
			break;
		case 2:
			((Enemy) GameCanvas.enemySprites.elementAt(targetIndex)).takeDamage(i * damageMultiplier);
			break;
		default:
			break;
		}
	}

	/** 每步都要运行帧 */
	public void tick() {
		// 能量超出上限时换成能量格
		if (energyByte > energyLimitByte) {
			// Energy above the limit is banked as one counter while energyCells < maxEnergyCells,
			// e.g. energyByte 130 with counter 0 and maxEnergyCells 1 gives energyByte 30 and counter 1;
			// once the counter is full, energy is held at the limit. Through this rule alone the
			// counter can never exceed maxEnergyCells, so boosting (cost 4) needs maxEnergyCells of at least
			// 4.
			if (energyCells < maxEnergyCells) {
				energyByte -= energyLimitByte;
				energyCells++;
			} else {
				energyByte = energyLimitByte;
			}
		}

		// Combo display timeout: without a new hit for 33 ticks, the digits are hidden and the
		// combo resets.
		if (timerRunning) {
			displayTicks--;
			if (displayTicks < 0) {
				timerRunning = false;
				clearEffects();
				currentCombo = 0;
				displayTicks = 32;
			}
		}

		if (boosting) {
			chargeTimer--;
			if (chargeTimer <= 0) {
				boosting = false;
				chargeTimer = chargeMaxTime;
				if (state == 12) {
					// Assigning state directly skips applyState. The state 0 case of updateState,
					// later this tick, calls setState(0) and so switches the animation.
					state = 0;
				}
			}
		}

		// 处理按键判定
		handleInput();

		// 更新状态
		updateState();

		// Wide clamp for moves made outside handleMovement, such as dashes, chain steps and grab
		// alignment; handleMovement itself uses tighter bounds.
		if (posX < 0) {
			posX = 0;
		}

		if (posX > Level.pixelWidths[Level.stateIndex]) {
			posX = Level.pixelWidths[Level.stateIndex];
		}

		// Runs after updateState so a walk that ended this tick returns to idle before the frame
		// advances.
		checkIdle();

		animator.advanceFrame();
	}

	/** 判定当前是否能操作角色 */
	public boolean canAct() {
		// Input is accepted only in idle, walk, boost idle and the two attack chains (20–22,
		// 24–28), so dashes, grabs and hurt states cannot be interrupted.
		if (state == 1) {
			return true;
		}
		if (state == 0) {
			return true;
		}
		if (state == 12) {
			return true;
		}
		if (state == 24) {
			return true;
		}
		if (state == 25) {
			return true;
		}
		if (state == 26) {
			return true;
		}
		if (state == 27) {
			return true;
		}
		if (state == 28) {
			return true;
		}
		if (state == 20) {
			return true;
		}
		if (state == 21) {
			return true;
		}
		if (state == 22) {
			return true;
		}
		return false;
	}

	/** 处理方向键、攻击键操作 */
	private void handleInput() {
		if (canAct()) {
			// Both cell-spending keys below are checked in the same tick; when both fire, the
			// later setState wins.
			if (energyCells > 0) {
				// 消耗4格能量进入加速状态
				if (GameCanvas.isKeyJustPressed(2) && energyCells >= 4 && Input.flags[1]) {
					energyCells -= 4;
					boosting = true;
					if (!Achievement.stageFlags[5] && Achievement.musicOn) {
						GameCanvas.grantAchievement(5);
						Achievement.stageFlags[5] = true;
					}
					setState((byte) 11);
				}

				// Costs one cell; state 10 leads through 13 into the dash, and activeState 16
				// makes a hit become grab 16 or 23.
				if (GameCanvas.isKeyJustPressed(1024)) {
					targetIndex = -1;
					energyCells--;
					setState((byte) 10);
					activeState = 16;
				}
			}

			// Costs 10 energy and enters the dash at 13 directly, with activeState 18 making a hit
			// become the throw. If neither energy nor a cell can pay, the return also skips
			// movement and the mode handlers for this tick.
			if (GameCanvas.isKeyJustPressed(256)) {
				targetIndex = -1;
				if (energyByte >= 10) {
					energyByte -= 10;
				} else {
					if (energyCells > 0) {
						energyCells--;
						energyByte += 100;
						energyByte -= 10;
					} else {
						return;
					}
				}

				setState((byte) 13);
				activeState = 18;
			}

			// Costs 5 energy with the same borrowing, then locks itself until state 9 clears
			// jumpLocked.
			if (!jumpLocked && needsRefresh && GameCanvas.isKeyJustPressed(4)) {
				if (energyByte >= 5) {
					energyByte -= 5;
				} else {
					if (energyCells > 0) {
						energyCells--;
						energyByte += 100;
						energyByte -= 5;
					} else {
						return;
					}
				}
				jumpLocked = true;
				setState((byte) 19);
			}

			if (Input.flags[0]) {
				handleFire();
			}
		}

		// Runs even when canAct is false, but only moves in states 0, 1 and 12.
		handleMovement();

		// canAct is checked again because input above may already have moved to a dash state,
		// where the chain handlers must not run.
		if (canAct()) {
			if (currentControlMode == 1) {
				handleModeOne();
			} else if (currentControlMode == 2) {
				handleModeTwo();
			} else if (currentControlMode == 3) {
				handleModeThree();
			}
		}
	}

	/** 操作增强键 */
	public void handleFire() {
		// The first press pays 5 energy or borrows a cell and starts state 20. If it cannot pay,
		// subPhase returns to 0. endAction runs in both cases, calling GameCanvas.clearKeys before
		// the switch below checks key 16 again.
		if (subPhase == 0 && GameCanvas.isKeyJustPressed(16)) {
			subPhase++;

			if (subPhase > 1) {
				subPhase = 1;
			}

			if (subPhase == 1) {
				if (energyByte >= 5) {
					energyByte -= 5;
					setState((byte) 20);
				} else if (energyCells > 0) {
					energyCells--;
					energyByte += 100;
					energyByte -= 5;
					setState((byte) 20);
				} else {
					subPhase = 0;
				}
			}

			// 结束操作
			endAction();
		}

		// One press per state queues the next hit: during 20 it raises subPhase to 2, during 21 to
		// 3.
		switch (state) {
		case 20:
			if (GameCanvas.isKeyJustPressed(16)) {
				if (subPhase == 1) {
					subPhase++;
				}

				if (subPhase > 2) {
					subPhase = 2;
				}
			}
			break;
		case 21:
			if (GameCanvas.isKeyJustPressed(16)) {
				if (subPhase == 2) {
					subPhase++;
				}

				if (subPhase > 3) {
					subPhase = 3;
				}
			}
			break;
		default:
			break;
		}
	}

	/** 操作模式1 */
	private void handleModeOne() {
		// Key 64 or 32768 from an idle chain (phase 0) starts the light attack in state 24.
		if (phase == 0 && (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768))) {
			phase++;

			if (phase > 1) {
				phase = 1;
			}

			if (phase == 1) {
				setState((byte) 24);
			}

			// 结束操作
			endAction();
		}

		switch (state) {
		case 24:
			// A follow-up press counts only while the attack box touches an active enemy or a
			// hittable boss; otherwise state 24 finishes with phase 1 and returns to 0.
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				if (phase == 1) {
					if (collidesWithEnemy()) {
						phase++;
					}
				}
			} else {
				break;
			}

			if (phase > 2) {
				phase = 2;
			}
			break;

		case 25:
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				if (phase == 2) {
					if (collidesWithEnemy()) {
						// Adding 3 jumps phase from 2 to 5, so in this mode the chain runs 24, 25,
						// then 28.
						phase += 3;
					}
				}
			} else {
				break;
			}

			if (phase > 5) {
				phase = 5;
			}
			break;

		case 26:
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				if (phase == 3) {
					phase += 2;
				}
			} else {
				break;
			}

			if (phase > 5) {
				phase = 5;
			}
			break;

		case 27:
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				if (phase == 4) {
					if (collidesWithEnemy()) {
						phase++;
					}
				}
			} else {
				break;
			}

			if (phase > 5) {
				phase = 5;
			}
			break;

		default:
			break;
		}
	}

	/** 操作模式2 */
	private void handleModeTwo() {
		if (phase == 0 && (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768))) {
			phase++;

			if (phase > 1) {
				phase = 1;
			}

			if (phase == 1) {
				setState((byte) 24);
			}

			// 结束操作
			endAction();
		}

		switch (state) {
		case 24:
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				if (phase == 1) {
					if (collidesWithEnemy()) {
						phase++;
					}
				}
			} else {
				break;
			}

			if (phase > 2) {
				phase = 2;
			}
			break;

		case 25:
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				if (phase == 2) {
					if (collidesWithEnemy()) {
						// In this mode phase goes 2→3 here and 3→5 in state 26, so the chain runs
						// 24, 25, 26, then 28.
						phase++;
					}
				}
			} else {
				break;
			}

			if (phase > 3) {
				phase = 3;
			}
			break;

		case 26:
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				if (phase == 3) {
					// This step needs no collision, unlike the others.
					phase += 2;
				}
			} else {
				break;
			}

			if (phase > 5) {
				phase = 5;
			}
			break;

		case 27:
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				if (phase == 4) {
					if (collidesWithEnemy()) {
						phase++;
					}
				}
			} else {
				break;
			}

			if (phase > 5) {
				phase = 5;
			}
			break;

		default:
			break;
		}
	}

	/** 操作模式3 */
	private void handleModeThree() {
		if (phase == 0 && (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768))) {
			phase++;

			if (phase > 1) {
				phase = 1;
			}

			if (phase == 1) {
				setState((byte) 24);
			}

			// 结束操作
			endAction();
		}

		switch (state) {
		case 24:
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				// Every step adds one and needs a collision, so this mode runs the full chain 24,
				// 25, 26, 27, 28.
				if (phase == 1) {
					if (collidesWithEnemy()) {
						phase++;
					}
				}
			} else {
				break;
			}

			if (phase > 2) {
				phase = 2;
			}
			break;

		case 25:
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				if (phase == 2) {
					if (collidesWithEnemy()) {
						phase++;
					}
				}
			} else {
				break;
			}

			if (phase > 3) {
				phase = 3;
			}
			break;

		case 26:
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				if (phase == 3) {
					if (collidesWithEnemy()) {
						phase++;
					}
				}
			} else {
				break;
			}

			if (phase > 4) {
				phase = 4;
			}
			break;

		case 27:
			if (GameCanvas.isKeyJustPressed(64) || GameCanvas.isKeyJustPressed(32768)) {
				if (phase == 4) {
					if (collidesWithEnemy()) {
						phase++;
					}
				}
			} else {
				break;
			}

			if (phase > 5) {
				phase = 5;
			}
			break;

		default:
			break;
		}
	}

	/** 处理移动 */
	public void handleMovement() {
		// Vertical keys always move. Horizontal keys first only turn the entity when it faces the
		// other way, and movement starts on the next tick. Any move switches to state 1, leaving
		// boost idle; checkIdle and state 0 bring it back to 12 while boosting.
		if (state == 1 || state == 0 || state == 12) {

			// 向上
			if (GameCanvas.isKeyHeld(2048) || GameCanvas.isKeyHeld(8)) {
				if (isNotState((byte) 1)) {
					setState((byte) 1);
				}

				if (boosting) {
					posY -= boostClimbSpeed;
				} else {
					posY -= verticalSpeed;
				}

				// y is held between GameCanvas.buttonWidths and GameCanvas.buttonHeights for
				// Level.levelIndex.
				if (posY < GameCanvas.buttonWidths[Level.levelIndex]) {
					posY = GameCanvas.buttonWidths[Level.levelIndex];
				}
			}

			// 向下
			if (GameCanvas.isKeyHeld(4096) || GameCanvas.isKeyHeld(512)) {
				if (isNotState((byte) 1)) {
					setState((byte) 1);
				}

				if (boosting) {
					posY += boostClimbSpeed;
				} else {
					posY += verticalSpeed;
				}

				if (posY > GameCanvas.buttonHeights[Level.levelIndex]) {
					posY = GameCanvas.buttonHeights[Level.levelIndex];
				}
			}

			// 向左
			if (GameCanvas.isKeyHeld(8192) || GameCanvas.isKeyHeld(32)) {

				if (!isFacingRight()) {

					if (isNotState((byte) 1)) {
						setState((byte) 1);
					}

					if (boosting) {
						posX -= boostSpeed;
					} else {
						posX -= walkSpeed;
					}
					if (posX < 16) {
						posX = 16;
					}
				}

				setDirection("left");
			}

			// 向右
			if (GameCanvas.isKeyHeld(16384) || GameCanvas.isKeyHeld(128)) {

				if (isFacingRight()) {

					if (isNotState((byte) 1)) {
						setState((byte) 1);
					}

					if (boosting) {
						posX += boostSpeed;
					} else {
						posX += walkSpeed;
					}
					// The right edge stops half a frame width short of the level width, so the
					// sprite stays inside it; the left edge stops at 16.
					if (posX > Level.pixelWidths[Level.stateIndex] - (frameWidth >> 1)) {
						posX = Level.pixelWidths[Level.stateIndex] - (frameWidth >> 1);
					}
				}

				setDirection("right");
			}
		}
	}

	private boolean isNotState(byte i) {
		return Player2.state != i;
	}

	/** 无按键时从行走切回待机 */
	public void checkIdle() {
		// Only walking drops to idle here, and the keys are cleared with it.
		if (!GameCanvas.anyKeyDown() && (state == 1)) {
			setState((byte) 0);
			GameCanvas.clearKeys();
		}
	}

	public void refreshSize() {
		// Size comes from entries 2 and 3 of animator.getBounds for the current state's animation.
		frameWidth = animator.getBounds(posX, posY, state)[2];
		frameHeight = animator.getBounds(posX, posY, state)[3];
	}

	public void updateHitboxes() {

		refreshSize();

		// 主体碰撞盒
		hitBox[0][0] = posX - (frameWidth >> 1);
		// Body box is a thin strip: with a frame of 40×80 it spans posX-20 to posX+20
		// horizontally, starts at posY-5 and is 10 px tall.
		hitBox[0][1] = posY - (frameHeight >> 4);
		hitBox[0][2] = frameWidth;
		hitBox[0][3] = frameHeight >> 3;

		// 攻击范围
		if (facing == 0) {
			// Boxes are {x, y, width, height}. With attackWidth and attackHeight 60, the attack
			// box starts at posX+30 facing right or posX-60 facing left, is 30 wide, starts at
			// posY-65 and is 12 tall.
			hitBox[1][0] = posX + (attackWidth >> 1);
			hitBox[1][1] = posY - attackHeight - 5;
			hitBox[1][2] = attackWidth >> 1;
			hitBox[1][3] = (attackHeight >> 3) + 5;
		} else if (facing == 1) {
			hitBox[1][0] = posX - attackWidth;
			hitBox[1][1] = posY - attackHeight - 5;
			hitBox[1][2] = attackWidth >> 1;
			hitBox[1][3] = (attackHeight >> 3) + 5;
		}

		// 抓取检测范围
		if (facing == 0) {
			// The grab box matches the attack box except for its height, 20 instead of 12 (60>>2
			// plus 5).
			hitBox[2][0] = posX + (attackWidth >> 1);
			hitBox[2][1] = posY - attackHeight - 5;
			hitBox[2][2] = attackWidth >> 1;
			hitBox[2][3] = (attackHeight >> 2) + 5;
		} else if (facing == 1) {
			hitBox[2][0] = posX - attackWidth;
			hitBox[2][1] = posY - attackHeight - 5;
			hitBox[2][2] = attackWidth >> 1;
			hitBox[2][3] = (attackHeight >> 2) + 5;
		}

		hitBox[3][0] = posX - (frameWidth >> 2) - 5;
		hitBox[3][1] = posY - 20;
		hitBox[3][2] = (frameWidth >> 1) + 5;
		hitBox[3][3] = 20;
	}

	public void render(Graphics g) {

		// Hitboxes are rebuilt after drawing, so the next tick's collision checks use the boxes
		// from this frame's pose.
		drawSprite(g);

		animator.draw(GameCanvas.heroImage, g, getDrawX(), posY, facing);

		updateHitboxes();
	}

	/** 绘制影子 */
	private void drawSprite(Graphics g) {
		if (isFacingRight()) {
			// Anchor 3 is Graphics.HCENTER | VCENTER. Facing left shifts the shadow by half the
			// body box height.
			g.drawImage(GameCanvas.shadowImage, getDrawX(), posY, 3);
		} else {
			g.drawImage(GameCanvas.shadowImage, getDrawX() - (hitBox[0][3] >> 1), posY, 3);
		}
	}

	public void setDirection(String dir) {
		// Strings other than "left" and "right" leave facing unchanged.
		if (dir.equals("left")) {
			facing = 1;
		} else if (dir.equals("right")) {
			facing = 0;
		}
	}

	public boolean isFacingRight() {
		if (facing == 0)
			return true;
		else
			return false;
	}

	public boolean collidesWithEnemy() {
		// Uses the attack box against each enemy's box 1. Enemies in actions 2, 3, 4, 5 or 10 are
		// skipped, and so is the boss in those actions.
		for (int i = 0; i < GameCanvas.enemySprites.size(); i++) {
			if (GameUtil.rectsOverlap(hitBox[1][0], hitBox[1][1], hitBox[1][2], hitBox[1][3], getEnemyX(i), getEnemyY(i),
					getEnemyWidth(i), getEnemyHeight(i)) && isEnemyActive(i)) {
				return true;
			}
		}

		// Also check against the boss
		if (GameCanvas.bossActive == true) {
			if (GameUtil.rectsOverlap(hitBox[1][0], hitBox[1][1], hitBox[1][2], hitBox[1][3],
					GameCanvas.boss.hitBox[1][0], GameCanvas.boss.hitBox[1][1],
					GameCanvas.boss.hitBox[1][2], GameCanvas.boss.hitBox[1][3]) && isBossHittable()) {
				return true;
			}
		}

		return false;
	}

	public boolean findEnemyInRange() {
		try {
			// The first enemy whose box 1 meets the grab box and whose action is not 2, 3, 4 or 5
			// becomes the target. Action 10 is grabbable here but not hittable. An exception
			// during the scan is printed and reported as no target.
			for (int i = 0; i < GameCanvas.enemySprites.size(); i++) {
				if (GameUtil.rectsOverlap(hitBox[2][0], hitBox[2][1], hitBox[2][2], hitBox[2][3], getEnemyX(i),
						getEnemyY(i), getEnemyWidth(i), getEnemyHeight(i)) && isEnemyAttackable(i)) {
					targetIndex = i;
					return true;
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		return false;
	}

	/**
	 * Unlike findEnemyInRange, this sets no index, since the boss is reached through
	 * GameCanvas.boss.
	 */
	public boolean grabBoxHitsBoss() {
		if (GameCanvas.bossActive == true) {
			if (GameUtil.rectsOverlap(hitBox[2][0], hitBox[2][1], hitBox[2][2], hitBox[2][3],
					GameCanvas.boss.hitBox[1][0], GameCanvas.boss.hitBox[1][1],
					GameCanvas.boss.hitBox[1][2], GameCanvas.boss.hitBox[1][3]) && isBossGrabbable()) {
				return true;
			}
		}

		return false;
	}

	public int getEnemyX(int index) {
		// These read the enemy's box 1, the same box the boss checks use for GameCanvas.boss.
		return ((Enemy) GameCanvas.enemySprites.elementAt(index)).hitBox[1][0];
	}

	public int getEnemyY(int index) {
		return ((Enemy) GameCanvas.enemySprites.elementAt(index)).hitBox[1][1];
	}

	public int getEnemyWidth(int index) {
		return ((Enemy) GameCanvas.enemySprites.elementAt(index)).hitBox[1][2];
	}

	public int getEnemyHeight(int index) {
		return ((Enemy) GameCanvas.enemySprites.elementAt(index)).hitBox[1][3];
	}

	/**
	 * Besides setting the action, this puts the enemy's AI back to state 0 with a cooldown of 4.
	 * Grab states call it every tick, so the cooldown keeps being refreshed while held.
	 */
	public void setEnemyState(int index, byte state) {
		((Enemy) GameCanvas.enemySprites.elementAt(index)).setAction(state);
		((Enemy) GameCanvas.enemySprites.elementAt(index)).aiState = 0;
		((Enemy) GameCanvas.enemySprites.elementAt(index)).isCoolingDown = true;
		((Enemy) GameCanvas.enemySprites.elementAt(index)).cooldownTimer = 4;
	}

	/**
	 * Mirrors setEnemyState for the boss: phase 0, attacking set, cooldown 4.
	 */
	public void setBossAction(byte state) {
		GameCanvas.boss.setAction(state);
		GameCanvas.boss.phase = 0;
		GameCanvas.boss.attacking = true;
		GameCanvas.boss.cooldown = 4;
	}

	public boolean isEnemyActive(int index) {
		if (((Enemy) GameCanvas.enemySprites.elementAt(index)).currentAction != 5
				&& ((Enemy) GameCanvas.enemySprites.elementAt(index)).currentAction != 10
				&& ((Enemy) GameCanvas.enemySprites.elementAt(index)).currentAction != 3
				&& ((Enemy) GameCanvas.enemySprites.elementAt(index)).currentAction != 2
				&& ((Enemy) GameCanvas.enemySprites.elementAt(index)).currentAction != 4) {
			return true;
		}

		return false;
	}

	public boolean isBossHittable() {
		if (GameCanvas.boss.action != 5
				&& GameCanvas.boss.action != 10
				&& GameCanvas.boss.action != 3
				&& GameCanvas.boss.action != 2
				&& GameCanvas.boss.action != 4) {
			return true;
		}

		return false;
	}

	public boolean isEnemyAttackable(int index) {
		if (((Enemy) GameCanvas.enemySprites.elementAt(index)).currentAction != 5
				&& ((Enemy) GameCanvas.enemySprites.elementAt(index)).currentAction != 4
				&& ((Enemy) GameCanvas.enemySprites.elementAt(index)).currentAction != 3
				&& ((Enemy) GameCanvas.enemySprites.elementAt(index)).currentAction != 2) {
			return true;
		}

		return false;
	}

	public boolean isBossGrabbable() {
		if (GameCanvas.boss.action != 5
				&& GameCanvas.boss.action != 4
				&& GameCanvas.boss.action != 3
				&& GameCanvas.boss.action != 2) {
			return true;
		}

		return false;
	}

	/** 冲刺中碰到目标时将其抓住 */
	public void tryGrab() {
		// Enemies are checked before the boss; if both are in range on one tick, the boss grab
		// runs second and leaves owner at 1.
		if (findEnemyInRange() && !isStunned) {
			dashTicks = 10;
			owner = 2;

			// activeState 16 (key 1024) becomes grab 23 when boosting and 16 otherwise, and 18
			// (key 256) always becomes the throw.
			if (activeState == 16) {
				grabEnemy();

				if (boosting) {
					setState((byte) 23);
				} else {
					setState((byte) 16);
				}
			} else if (activeState == 18) {
				grabEnemy();
				setState((byte) 18);
			}
		}

		if (grabBoxHitsBoss() && !isStunned) {
			dashTicks = 10;
			owner = 1;
			if (activeState == 16) {
				grabBoss();

				if (boosting) {
					setState((byte) 23);
				} else {
					setState((byte) 16);
				}
			} else if (activeState == 18) {
				grabBoss();
				setState((byte) 18);
			}
		}
	}

	public void moveBy(int dx) {
		// Positive dx moves in the facing direction.
		if (isFacingRight()) {
			posX += dx;
		} else {
			posX -= dx;
		}
	}

	// 抓住敌人并拉到身前
	public void grabEnemy() {
		// Setting isAlerted is what states 16, 18 and 23 require before moving or damaging the
		// enemy. The enemy is placed valueOffset px ahead, and this entity's y becomes one more
		// than the enemy's.
		dashTicks = 10;
		((Enemy) GameCanvas.enemySprites.elementAt(targetIndex)).isAlerted = true;

		if (isFacingRight()) {
			((Enemy) GameCanvas.enemySprites.elementAt(targetIndex)).posX = posX + valueOffset;
		} else {
			((Enemy) GameCanvas.enemySprites.elementAt(targetIndex)).posX = posX - valueOffset;
		}

		((Enemy) GameCanvas.enemySprites.elementAt(targetIndex)).isCoolingDown = true;

		posY = ((Enemy) GameCanvas.enemySprites.elementAt(targetIndex)).posY + 1;
	}

	// 抓住玩家角色并拉到身前
	public void grabBoss() {
		dashTicks = 10;

		// isFalling is the boss counterpart of an enemy's isAlerted flag that the grab states
		// check.
		GameCanvas.boss.isFalling = true;
		if (isFacingRight()) {
			GameCanvas.boss.posX = posX + valueOffset;
		} else {
			GameCanvas.boss.posX = posX - valueOffset;
		}

		GameCanvas.boss.attacking = true;

		posY = GameCanvas.boss.posY + 1;
	}

	public void setState(byte newState) {
		// Leaving a state other than 0 or 12 for a different one applies -1 first: going from 14
		// to 15 sets animation 255, then 15. Entering from idle or boost idle, or re-entering the
		// same state, applies the new one directly.
		if (isNotState(newState) && Player2.state != 0 && Player2.state != 12) {
			applyState((byte) -1);
		}
		applyState(newState);
	}

	/** 连击数加一并显示连击数字 */
	public static void spawnWave() {
		// Old digits are removed before new ones are added so only the current count shows. The
		// first hit of a combo also adds actor kind 20.
		clearEffects();
		currentCombo++;
		timerRunning = true;
		displayTicks = 32;
		if (currentCombo == 1) {
			GameCanvas.addActor(new Actor(GameCanvas.comboX + Level.cameraX, GameCanvas.comboY, (byte) 20, 0));
		}
		lastPattern = GameUtil.buildPattern(currentCombo, 1);
		for (int i = 0; i < lastPattern.length; i++) {
			switch (lastPattern[i]) {
			case 0:
				// Entry i goes (i + 1) × 15 px left of GameCanvas.comboX, offset by Level.cameraX;
				// entry 0 is 15 px left and entry 1 is 30 px left.
				GameCanvas.addActor(new Actor(GameCanvas.comboX - (i + 1) * 15 + Level.cameraX, GameCanvas.comboY, (byte) 10, 0));
				break;
			case 1:
				GameCanvas.addActor(new Actor(GameCanvas.comboX - (i + 1) * 15 + Level.cameraX, GameCanvas.comboY, (byte) 11, 0));
				break;
			case 2:
				GameCanvas.addActor(new Actor(GameCanvas.comboX - (i + 1) * 15 + Level.cameraX, GameCanvas.comboY, (byte) 12, 0));
				break;
			case 3:
				GameCanvas.addActor(new Actor(GameCanvas.comboX - (i + 1) * 15 + Level.cameraX, GameCanvas.comboY, (byte) 13, 0));
				break;
			case 4:
				GameCanvas.addActor(new Actor(GameCanvas.comboX - (i + 1) * 15 + Level.cameraX, GameCanvas.comboY, (byte) 14, 0));
				break;
			case 5:
				GameCanvas.addActor(new Actor(GameCanvas.comboX - (i + 1) * 15 + Level.cameraX, GameCanvas.comboY, (byte) 15, 0));
				break;
			case 6:
				GameCanvas.addActor(new Actor(GameCanvas.comboX - (i + 1) * 15 + Level.cameraX, GameCanvas.comboY, (byte) 16, 0));
				break;
			case 7:
				GameCanvas.addActor(new Actor(GameCanvas.comboX - (i + 1) * 15 + Level.cameraX, GameCanvas.comboY, (byte) 17, 0));
				break;
			case 8:
				GameCanvas.addActor(new Actor(GameCanvas.comboX - (i + 1) * 15 + Level.cameraX, GameCanvas.comboY, (byte) 18, 0));
				break;
			case 9:
				GameCanvas.addActor(new Actor(GameCanvas.comboX - (i + 1) * 15 + Level.cameraX, GameCanvas.comboY, (byte) 19, 0));
				break;
			default:
				break;
			}
		}
	}

	public void addHealth(int i) {
		// No bound is applied here, so health can exceed maxHealth or drop below zero.
		health += i;
	}

	/** 隐藏连击数字 */
	public static void clearEffects() {
		// Deactivates only actors of kinds 10–19, the digits spawnWave creates; the kind 20 actor
		// is left alone.
		for (int i = 0; i < GameCanvas.actorSprites.size(); i++) {
			if (((Actor) GameCanvas.actorSprites.elementAt(i)).kind >= 10
					&& ((Actor) GameCanvas.actorSprites.elementAt(i)).kind <= 19) {
				((Actor) GameCanvas.actorSprites.elementAt(i)).active = false;
			}
		}
	}

	public void endAction() {
		GameCanvas.clearKeys();
	}

	public void applyState(byte newState) {
		Player2.state = newState;
		// Masking with 0xff turns negative states into 128–255, so -1 selects animation 255.
		int animationIndex = Player2.state & 0xff;
		animator.setAnimation(animationIndex);
	}
}
