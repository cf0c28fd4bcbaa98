/*
 * Runs one boss-style enemy for a MIDP (javax.microedition.lcdui) game, moving it around
 * GameCanvas.player and reacting to the player's attacks. Each update() first checks the intro
 * condition. Next, unless busy or attacking, it runs the AI routine picked by aiMode, which sets
 * phase and action. Then updateState() applies hits from the player and moves this monster's own
 * action chain along, and the animator advances one frame. render() draws the sprite and rebuilds
 * the two hit boxes that overlapsFirstBox() and overlapsSecondBox() compare with the player's
 * boxes. State shared between these steps is phase, tick, lastX/lastY, action and the
 * attacking/cooldown pair, plus static GameCanvas fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy driven by one of three AI routines, chosen by aiMode, that walks around GameCanvas.player,
 * starts skill animations and reacts to the state GameCanvas.player is in.
 */
public class Monster extends Entity {
	public GameCanvas game;

	/**
	 * Holds the frame counter, done flag, bounds and drawing for whichever action id
	 * setAnimation() last passed to it.
	 */
	public AnimatedSprite animator;

	/**
	 * Normally one of the state constants below; setAction() briefly stores -1 here before most
	 * actions.
	 */
	public byte action = -1;// current animation

	/**
	 * These values are also the animation ids passed to the animator. They are final with constant
	 * initialisers, so they can be used as case labels in the action switches.
	 */
	public final byte stateIdle = 0;
	public final byte stateWalk = 1;
	public final byte stateKnockedDown = 2;
	public final byte stateGetUp = 3;
	public final byte stateDying = 4;
	public final byte stateLying = 5;
	public final byte stateFlinch = 6;
	public final byte stateSkillA = 7;
	public final byte stateHurt = 8;
	public final byte stateSkillC = 9;
	public final byte stateComboKnockdown = 10;
	public final byte stateSlammed = 11;
	public final byte stateSkillF = 12;
	public final byte stateSkillG = 13;
	public final byte stateSkillH = 14;
	public final byte stateSkillI = 15;
	public final byte stateSkillJ = 16;
	public final byte stateSkillK = 17;
	public final byte stateSkillL = 18;
	public final byte stateSkillM = 19;
	/**
	 * Height above posY where the second hit box starts; its height is (60 >> 2) - 10 = 5.
	 */
	public byte labelOffset = 60;
	/**
	 * Knockback distances given to advance(): damageLow once on a flinch, damageMid on a combo hit
	 * and then on each update until frame 14, damageHigh on every update while knocked down.
	 */
	public byte damageLow = 2;
	public byte damageMid = 4;
	public byte damageHigh = 8;

	/**
	 * Set on each hit: false when GameCanvas.player is to the right, true otherwise; advance()
	 * pushes away from that side.
	 */
	public boolean facingLeft = false;
	/**
	 * Pixels moved per update along each axis by the three move methods.
	 */
	public byte moveSpeed = 8;
	/**
	 * While true, update() skips the AI routine but still runs updateState().
	 */
	public boolean busy = false;
	/**
	 * When 1, update() can reset the stage early, and die() picks a follow-up by stage.
	 */
	public byte introMode = -1;
	/**
	 * Cleared in stateLying unless GameCanvas.player is in state 18 or 23.
	 */
	public boolean isFalling = false;
	/**
	 * The same value picks the row of attackRanges and the entry of GameCanvas.bossImages
	 * drawn in render().
	 */
	public byte aiMode = -1;// selects which AI routine and sprite set is used
	public boolean attacking = false;
	/**
	 * tick paces decisions in phase 0. cooldown counts idle updates after a hit before attacking
	 * is cleared.
	 */
	public short cooldown = 0, tick = 0;
	public int lastX = 0, lastY = 0;// to store the player last position
	/**
	 * 0 means decide; 1 to 4 are diagonal walks; 5 and 11 are vertical walks; 44 is a horizontal
	 * walk; 6, 67 and 76 wait for a skill animation to end.
	 */
	public byte phase = 0;

	/**
	 * Of these costs, only skillCost is used in this class, as the health hitPlayer() takes.
	 */
	public static byte skillCost = 40;
	public static byte attackCost = 40;
	public static byte dashCost = 60;
	public static byte guardCost = 40;
	public static byte rollCost = 40;
	public static byte healCost = 20;
	public static byte blockCost = 30;
	/**
	 * Also the vertical tolerance in inAttackRange(): y must be strictly within 10 of
	 * GameCanvas.player's y.
	 */
	public static int hitRange = 10; // Decreasing means more precise.
								// Increasing means easier.

	// per AI mode: {near x range, near y range, keep-away x distance, y offset}
	public byte[][] attackRanges = { { 80, 20, 90, 60 }, { 50, 10, 70, 20 },
			{ 60, 20, 80, 40 } };

	/**
	 * Sets health and maxHealth to the same value and loads the animation data from file. It
	 * starts idle and facing right (facing 0).
	 */
	public Monster(String file, Image img, int x, int y, byte startState,
			byte aiMode, int hitPoints, GameCanvas src) {

		// initialize fields
		game = src;

		active = true;
		this.aiMode = aiMode;
		health = hitPoints;
		maxHealth = hitPoints;

		mode = 5;

		animator = new AnimatedSprite(file);
		setAction(stateIdle);
		this.posX = x;
		this.posY = y;
		facing = 0;
	}

	/**
	 * Puts this monster and GameCanvas.player back to their starting places, clears both sprite
	 * lists and marks the stage done.
	 */
	public void reset() {
		// The camera is zeroed first because both x positions below are measured from it: the
		// player 50 pixels from the left edge, this monster 50 from the right.
		Level.cameraX = 0;
		GameCanvas.player.posX = Level.cameraX + 50;
		// The midpoint of the level's two y bounds, which the move methods clamp to: bounds of 100
		// and 200 give 150.
		GameCanvas.player.posY = (GameCanvas.buttonHeights[Level.levelIndex] + GameCanvas.buttonWidths[Level.levelIndex]) >> 1;
		posX = Level.cameraX + (GameUtil.screenWidth - 50);
		posY = (GameCanvas.buttonHeights[Level.levelIndex] + GameCanvas.buttonWidths[Level.levelIndex]) >> 1;
		// Player facing right (0) on the left side and this monster facing left (1) on the right,
		// so they face each other.
		GameCanvas.player.facing = 0;
		facing = 1;

		GameCanvas.player.setState((byte) 0);
		setAction(stateIdle);

		GameCanvas.player.timerRunning = false;
		GameCanvas.player.clearEffects();
		GameCanvas.player.currentCombo = 0;
		GameCanvas.player.displayTicks = 32;

		GameCanvas.enemySprites.removeAllElements();
		GameCanvas.actorSprites.removeAllElements();

		GameCanvas.stageDone = true;
	}

	public void update() {
		// Fires at most once per intro: it needs uiMode 1, and it sets uiMode to 2 straight after
		// the reset.
		if (introMode == 1 && GameCanvas.uiMode == 1
				&& DialogueData.primaryFlag <= 2 && health < 20) {
			reset();
			GameCanvas.uiMode = 2;
		}
		// attacking is set by hits and cleared only by the idle cooldown, so a monster that was
		// just hit makes no AI decisions until that runs out.
		if (!busy && !attacking) {
			switch (aiMode) {
			case 0:
				thinkMode0();
				break;
			case 1:
				thinkMode1();
				break;
			case 2:
				thinkMode2();
				break;
			default:
				break;
			}
		}
		// Runs even when the AI is skipped, so hit reactions and the knockdown chain keep going.
		updateState();
		// Advanced last, so the frame tests in the AI and updateState() read the frame reached at
		// the end of the previous update.
		animator.advanceFrame();
	}

	// AI for aiMode 0
	public void thinkMode0() {
		// The first switch either decides (phase 0) or carries on a walk or skill wait. The second
		// switch, on action, spawns skill effects at set frames and runs in the same call.
		switch (phase) {
		case 0:
			setAction(stateIdle);
			faceTowards(GameCanvas.player.getX());
			// tick runs 1, 2, 0, 1, ... from a fresh 0, so the odd test passes once every three
			// idle updates.
			tick++;
			if (tick > 2) {
				tick = 0;
			}
			if (tick % 2 == 1) {
				// An attack in range sets phase directly rather than through setPhase(), so
				// lastX/lastY keep their old values. The break leaves the phase switch, skipping
				// the movement checks below.
				if (inAttackRange((byte) 0)) {
					int roll = GameUtil.randomInt(0, 1);
					if (roll == 0) {
						setAction(stateSkillH);
						phase = 6;
					} else if (roll == 1) {
						setAction(stateSkillJ);
						phase = 67;
					}
					break;
				}
				// Too close on both axes: retreat to a random diagonal around GameCanvas.player's
				// current position.
				if (getY() > GameCanvas.player.getY() - attackRanges[0][1]
						&& getY() < GameCanvas.player.getY() + attackRanges[0][1]
						&& getX() > GameCanvas.player.getX() - attackRanges[0][0]
						&& getX() < GameCanvas.player.getX() + attackRanges[0][0]) {
					// The checks below are not chained to this one with else, so one of them can
					// still replace this phase. With row 0 that happens when the y gap is between
					// 10 and 20 pixels and the x gap is under 80.
					switch (GameUtil.randomInt(0, 3)) {
					case 0:
						setPhase((byte) 3);
						break;
					case 1:
						setPhase((byte) 1);
						break;
					case 2:
						setPhase((byte) 4);
						break;
					case 3:
						setPhase((byte) 2);
						break;
					}
				}
				// On the player's row but farther away than the keep-away distance (90 for row 0):
				// choose a vertical walk, a horizontal walk, a diagonal walk or a skill.
				if (getY() < GameCanvas.player.getY() + 10
						&& getY() > GameCanvas.player.getY() - 10) {
					if (getX() > GameCanvas.player.getX() + attackRanges[0][2]
							|| getX() < GameCanvas.player.getX() - attackRanges[0][2]) {
						int randomResponse = GameUtil.randomInt(0, 4);
						if (randomResponse == 0) {
							setPhase((byte) 11);
						} else if (randomResponse == 1) {
							setPhase((byte) 44);
						} else if (randomResponse == 2) {
							// From the right of the player the walk uses phase 2 or 1, ending at
							// lastX + 90, so the monster stays on its own side. The y test picks
							// the downward offset (phases 2 and 4) when there is at least as much
							// room below the player as above it.
							if (getX() > GameCanvas.player.getX()) {
								// True when GameCanvas.player's y is at least as far from
								// GameUtil.targetY as it is above the buttonWidths bound, the
								// minimum y the move methods allow.
								if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player
										.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
									setPhase((byte) 2);
								} else {
									setPhase((byte) 1);
								}
							} else {
								if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player
										.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
									setPhase((byte) 4);
								} else {
									setPhase((byte) 3);
								}
							}
						} else if (randomResponse == 3 || randomResponse == 4) {
							int roll = GameUtil.randomInt(0, 1);
							if (roll == 0) {
								setAction(stateSkillH);
								phase = 6;
							} else if (roll == 1) {
								setAction(stateSkillJ);
								phase = 67;
							}
						}
					}
				} else if ((getY() > GameCanvas.player.getY() + 10 || getY() < GameCanvas.player.getY() - 10)
						&& (getX() < GameCanvas.player.getX() - attackRanges[0][2] || getX() > GameCanvas.player
								.getX() + attackRanges[0][2])) {
					if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player
							.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
						if (getX() > GameCanvas.player.getX()) {
							setPhase((byte) 2);
						} else {
							setPhase((byte) 4);
						}
					} else {
						if (getX() < GameCanvas.player.getX()) {
							setPhase((byte) 3);
						} else {
							setPhase((byte) 1);
						}
					}
				}
				// Off the row but within the keep-away distance. Level with or below the player
				// the choices are phases 4 or 2 (downward offset); above it they are 3 or 1. Phase
				// 5 walks straight to the player's row.
				if (((getY() > GameCanvas.player.getY() + 10) || (getY() < GameCanvas.player
						.getY() - 10))
						&& ((getX() >= GameCanvas.player.getX() - attackRanges[0][2]) && (getX() <= GameCanvas.player
								.getX() + attackRanges[0][2]))) {
					if ((getX() <= GameCanvas.player.getX()) && (getY() >= GameCanvas.player.getY())) {
						int randomResponse = GameUtil.randomInt(0, 4);
						if (randomResponse == 0) {
							setPhase((byte) 4);
						}
						if (randomResponse == 1) {
							setPhase((byte) 2);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
						}
						if (randomResponse == 3 || randomResponse == 4) {
							int roll = GameUtil.randomInt(0, 1);
							if (roll == 0) {
								setAction(stateSkillH);
								phase = 6;
							} else if (roll == 1) {
								setAction(stateSkillJ);
								phase = 67;
							}
						}
					} else if ((getX() > GameCanvas.player.getX()) && (getY() >= GameCanvas.player.getY())) {
						int randomResponse = GameUtil.randomInt(0, 4);
						if (randomResponse == 0) {
							setPhase((byte) 4);
						}
						if (randomResponse == 1) {
							setPhase((byte) 2);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
						}
						if (randomResponse == 3 || randomResponse == 4) {
							int roll = GameUtil.randomInt(0, 1);
							if (roll == 0) {
								setAction(stateSkillH);
								phase = 6;
							} else if (roll == 1) {
								setAction(stateSkillJ);
								phase = 67;
							}
						}
					} else if ((getX() <= GameCanvas.player.getX()) && (getY() < GameCanvas.player.getY())) {
						int randomResponse = GameUtil.randomInt(0, 4);
						if (randomResponse == 0) {
							setPhase((byte) 3);
						}
						if (randomResponse == 1) {
							setPhase((byte) 1);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
						}
						if (randomResponse == 3 || randomResponse == 4) {
							int roll = GameUtil.randomInt(0, 1);
							if (roll == 0) {
								setAction(stateSkillH);
								phase = 6;
							} else if (roll == 1) {
								setAction(stateSkillJ);
								phase = 67;
							}
						}
					} else if ((getX() > GameCanvas.player.getX()) && (getY() < GameCanvas.player.getY())) {
						int randomResponse = GameUtil.randomInt(0, 4);
						if (randomResponse == 0) {
							setPhase((byte) 3);
						}
						if (randomResponse == 1) {
							setPhase((byte) 1);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
						}
						if (randomResponse == 3 || randomResponse == 4) {
							int roll = GameUtil.randomInt(0, 1);
							if (roll == 0) {
								setAction(stateSkillH);
								phase = 6;
							} else if (roll == 1) {
								setAction(stateSkillJ);
								phase = 67;
							}
						}
					}
				}
			}
			break;
		// Walks to the remembered player position offset by the keep-away distance and the y
		// offset. With lastX 100 and lastY 150, phase 1 aims at (190, 90) and phase 2 at (190,
		// 210).
		case 1:
			setAction(stateWalk);
			moveTowards(lastX + attackRanges[0][2], lastY - attackRanges[0][3]);
			break;
		case 2:
			setAction(stateWalk);
			moveTowards(lastX + attackRanges[0][2], lastY + attackRanges[0][3]);
			break;
		case 3:
			setAction(stateWalk);
			moveTowards(lastX - attackRanges[0][2], lastY - attackRanges[0][3]);
			break;
		case 4:
			setAction(stateWalk);
			moveTowards(lastX - attackRanges[0][2], lastY + attackRanges[0][3]);
			break;
		case 5:
			setAction(stateWalk);
			moveVertical(lastY);
			break;
		// Stays here until skill H's animation ends. tick is then zeroed so the next decision
		// waits a full cycle.
		case 6:
			if (action == stateSkillH && animator.isDone()) {
				phase = 0;
				tick = 0;
			}
			break;
		// vertical move
		case 11:
			// Uses the same room test as the diagonal choice: more room below sends it to lastY +
			// 60, otherwise lastY - 60.
			setAction(stateWalk);
			if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
				moveVertical(lastY + attackRanges[0][3]);
			} else {
				moveVertical(lastY - attackRanges[0][3]);
			}
			break;
		// horizontal move
		case 44:
			setAction(stateWalk);
			// Stops at the keep-away distance on whichever side of the remembered x the monster is
			// on.
			if (lastX > getX()) {
				moveHorizontal(lastX - attackRanges[0][2]);
			} else {
				moveHorizontal(lastX + attackRanges[0][2]);
			}
			break;
		case 67:
			if (action == stateSkillJ && animator.isDone()) {
				phase = 0;
				tick = 0;
			}
			break;
		}
		// Effects are tied to animation frames. An Actor is added on each update that finds the
		// skill on the named frame.
		switch (action) {
		case stateWalk:
			setAction(stateWalk);
			break;
		case stateSkillH:
			// Skill H effect, type 4, placed 35 pixels in front, on the side facing gives.
			if (animator.frame == 11) {
				if (facing == 0) {
					GameCanvas.addActor(new Actor((getX() + 35), getY(),
							(byte) 4, 0));
				} else if (facing == 1) {
					GameCanvas.addActor(new Actor((getX() - 35), getY(),
							(byte) 4, 1));
				}
			}
			break;
		case stateSkillJ:
			// Skill J effect, type 5, placed 25 pixels in front.
			if (animator.frame == 9) {
				if (facing == 0) {
					GameCanvas.addActor(new Actor((getX() + 25), getY(),
							(byte) 5, 0));
				} else if (facing == 1) {
					GameCanvas.addActor(new Actor((getX() - 25), getY(),
							(byte) 5, 1));
				}
			}
			break;
		}
	}

	private void faceTowards(int targetX) {
		// Only a target strictly to the right gives facing 0; equal x faces left.
		if (targetX > getX()) {
			facing = 0;
		} else {
			facing = 1;
		}
	}

	// AI for aiMode 2
	public void thinkMode2() {
		// Same decision layout as thinkMode0 but uses row 2 of attackRanges (60, 20, 80, 40) and
		// three skills: H waits in phase 6, J in phase 67, L in phase 76.
		switch (phase) {
		case 0:

			setAction(stateIdle);
			faceTowards(GameCanvas.player.getX());
			tick++;
			if (tick > 2) {
				tick = 0;
			}
			if (tick % 2 == 1) {
				if (inAttackRange((byte) 2)) {
					switch (GameUtil.randomInt(0, 2)) {
					case 0:
						setAction(stateSkillH);
						phase = 6;
						break;
					case 1:
						setAction(stateSkillJ);
						phase = 67;
						break;
					case 2:
						setAction(stateSkillL);
						phase = 76;
						break;
					}
					break;
				}
				if (getY() > GameCanvas.player.getY() - attackRanges[2][1]
						&& getY() < GameCanvas.player.getY() + attackRanges[2][1]
						&& getX() > GameCanvas.player.getX() - attackRanges[2][0]
						&& getX() < GameCanvas.player.getX() + attackRanges[2][0]) {

					switch (GameUtil.randomInt(0, 3)) {
					case 0:
						setPhase((byte) 3);
						break;
					case 1:
						setPhase((byte) 1);
						break;
					case 2:
						setPhase((byte) 4);
						break;
					case 3:
						setPhase((byte) 2);
						break;
					}
				}
				if (getY() < GameCanvas.player.getY() + 10
						&& getY() > GameCanvas.player.getY() - 10) {
					if (getX() > GameCanvas.player.getX() + attackRanges[2][2]
							|| getX() < GameCanvas.player.getX() - attackRanges[2][2]) {
						// This mode draws 0 to 3 here instead of 0 to 4, and its skill picks go
						// through setPhase(), so lastX/lastY are refreshed unlike the in-range
						// path.
						int randomResponse = GameUtil.randomInt(0, 3);
						if (randomResponse == 0) {
							setPhase((byte) 11);
						} else if (randomResponse == 1) {
							setPhase((byte) 44);
						} else if (randomResponse == 2) {
							if (getX() > GameCanvas.player.getX()) {
								if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player
										.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
									setPhase((byte) 2);
								} else {
									setPhase((byte) 1);
								}
							} else {
								if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player
										.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
									setPhase((byte) 4);
								} else {
									setPhase((byte) 3);
								}
							}
						}
						if (randomResponse == 3) {
							switch (GameUtil.randomInt(0, 1)) {
							case 0:
								setAction(stateSkillJ);
								setPhase((byte) 67);
								break;
							case 1:
								setAction(stateSkillL);
								setPhase((byte) 76);
								break;
							}
						}
					}
				} else if ((getY() > GameCanvas.player.getY() + 10 || getY() < GameCanvas.player.getY() - 10)
						&& (getX() < GameCanvas.player.getX() - attackRanges[2][2] || getX() > GameCanvas.player
								.getX() + attackRanges[2][2])) {
					if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player
							.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
						if (getX() > GameCanvas.player.getX()) {
							setPhase((byte) 2);
						} else {
							setPhase((byte) 4);
						}
					} else {
						if (getX() < GameCanvas.player.getX()) {
							setPhase((byte) 3);
						} else {
							setPhase((byte) 1);
						}
					}
				}
				if (((getY() > GameCanvas.player.getY() + 10) || (getY() < GameCanvas.player
						.getY() - 10))
						&& ((getX() >= GameCanvas.player.getX() - attackRanges[2][2]) && (getX() <= GameCanvas.player
								.getX() + attackRanges[2][2]))) {
					if ((getX() <= GameCanvas.player.getX()) && (getY() >= GameCanvas.player.getY())) {
						int randomResponse = GameUtil.randomInt(0, 3);
						if (randomResponse == 0) {
							setPhase((byte) 4);
						}
						if (randomResponse == 1) {
							setPhase((byte) 2);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
						}
						if (randomResponse == 3) {
							switch (GameUtil.randomInt(0, 1)) {
							case 0:
								setAction(stateSkillJ);
								setPhase((byte) 67);
								break;
							case 1:
								setAction(stateSkillL);
								setPhase((byte) 76);
								break;
							}
						}
					} else if ((getX() > GameCanvas.player.getX()) && (getY() >= GameCanvas.player.getY())) {
						int randomResponse = GameUtil.randomInt(0, 3);
						if (randomResponse == 0) {
							setPhase((byte) 4);
						}
						if (randomResponse == 1) {
							setPhase((byte) 2);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
						}
						if (randomResponse == 3) {
							switch (GameUtil.randomInt(0, 1)) {
							case 0:
								setAction(stateSkillJ);
								setPhase((byte) 67);
								break;
							case 1:
								setAction(stateSkillL);
								setPhase((byte) 76);
								break;
							}
						}
					} else if ((getX() <= GameCanvas.player.getX()) && (getY() < GameCanvas.player.getY())) {
						int randomResponse = GameUtil.randomInt(0, 3);
						if (randomResponse == 0) {
							setPhase((byte) 3);
						}
						if (randomResponse == 1) {
							setPhase((byte) 1);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
						}
						if (randomResponse == 3) {
							switch (GameUtil.randomInt(0, 1)) {
							case 0:
								setAction(stateSkillJ);
								setPhase((byte) 67);
								break;
							case 1:
								setAction(stateSkillL);
								setPhase((byte) 76);
								break;
							}
						}
					} else if ((getX() > GameCanvas.player.getX()) && (getY() < GameCanvas.player.getY())) {
						int randomResponse = GameUtil.randomInt(0, 3);
						if (randomResponse == 0) {
							setPhase((byte) 3);
						}
						if (randomResponse == 1) {
							setPhase((byte) 1);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
						}
						if (randomResponse == 3) {
							switch (GameUtil.randomInt(0, 1)) {
							case 0:
								setAction(stateSkillJ);
								setPhase((byte) 67);
								break;
							case 1:
								setAction(stateSkillL);
								setPhase((byte) 76);
								break;
							}
						}
					}
				}
			}
			break;
		case 1:
			setAction(stateWalk);
			moveTowards(lastX + attackRanges[2][2], lastY - attackRanges[2][3]);
			break;
		case 2:
			setAction(stateWalk);
			moveTowards(lastX + attackRanges[2][2], lastY + attackRanges[2][3]);
			break;
		case 3:
			setAction(stateWalk);
			moveTowards(lastX - attackRanges[2][2], lastY - attackRanges[2][3]);
			break;
		case 4:
			setAction(stateWalk);
			moveTowards(lastX - attackRanges[2][2], lastY + attackRanges[2][3]);
			break;
		case 5:
			setAction(stateWalk);
			moveVertical(lastY);
			break;
		case 6:
			if (action == stateSkillH && animator.isDone()) {
				phase = 0;
				tick = 0;
			}
			break;
		// vertical move
		case 11:
			setAction(stateWalk);
			if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
				moveVertical(lastY + attackRanges[2][3]);
			} else {
				moveVertical(lastY - attackRanges[2][3]);
			}
			break;
		// horizontal move
		case 44:
			setAction(stateWalk);
			if (lastX > getX()) {
				moveHorizontal(lastX - attackRanges[2][2]);
			} else {
				moveHorizontal(lastX + attackRanges[2][2]);
			}
			break;
		case 67:
			if (action == stateSkillJ && animator.isDone()) {
				phase = 0;
				tick = 0;
			}
			break;
		case 76:
			if (action == stateSkillL && animator.isDone()) {
				phase = 0;
				tick = 0;
			}
			break;
		}
		switch (action) {
		case stateWalk:
			setAction(stateWalk);
			break;
		case stateSkillH:
			// Skill H effect, type 6, 65 pixels in front at frame 3; skill L below uses type 7 at
			// frame 4 with the same offset.
			if (animator.frame == 3) {
				if (facing == 0) {
					GameCanvas.addActor(new Actor((getX() + 65), getY(),
							(byte) 6, 0));
				} else if (facing == 1) {
					GameCanvas.addActor(new Actor((getX() - 65), getY(),
							(byte) 6, 1));
				}
			}
			break;
		case stateSkillJ:
			if (animator.frame == 5) {
				// This effect is placed on GameCanvas.player's position rather than in front of
				// this monster.
				GameCanvas.addActor(new Actor(GameCanvas.player.getX(), GameCanvas.player.getY(), (byte) 8, 0));
			}
			break;
		case stateSkillL:
			if (animator.frame == 4) {
				if (facing == 0) {
					GameCanvas.addActor(new Actor((getX() + 65), getY(),
							(byte) 7, 0));
				} else if (facing == 1) {
					GameCanvas.addActor(new Actor((getX() - 65), getY(),
							(byte) 7, 1));
				}
			}
			break;
		}
	}

	/**
	 * Saves GameCanvas.player's position before the phase changes, so the movement phases aim at
	 * where it was at decision time.
	 */
	public void setPhase(byte p) {
		rememberPosition();
		// Any phase assigned directly, without this method, leaves the remembered position from
		// the previous decision.
		this.phase = p;
	}

	// AI for aiMode 1
	public void thinkMode1() {
		// Same decision structure as thinkMode0 with row 1 of attackRanges; skill J here hurts
		// GameCanvas.player directly through hitPlayer().
		switch (phase) {
		// With row 1 (50, 10, 70, 20), phase 6 here waits for skill J, and phase 67 waits for
		// skill H.
		case 0:
			setAction(stateIdle);
			faceTowards(GameCanvas.player.getX());
			tick++;
			if (tick > 2) {
				tick = 0;
			}
			if (tick % 2 == 1) {
				if (inAttackRange((byte) 1)) {
					setAction(stateSkillJ);
					phase = 6;
					break;
				}
				if (getY() > GameCanvas.player.getY() - attackRanges[1][1]
						&& getY() < GameCanvas.player.getY() + attackRanges[1][1]
						&& getX() > GameCanvas.player.getX() - attackRanges[1][0]
						&& getX() < GameCanvas.player.getX() + attackRanges[1][0]) {

					switch (GameUtil.randomInt(0, 3)) {
					case 0:
						setPhase((byte) 3);
						break;
					case 1:
						setPhase((byte) 1);
						break;
					case 2:
						setPhase((byte) 4);
						break;
					case 3:
						setPhase((byte) 2);
						break;
					}
				}

				if (getY() < GameCanvas.player.getY() + 10 && getY() > GameCanvas.player.getY() - 10) {

					if (getX() > GameCanvas.player.getX() + attackRanges[1][2]
							|| getX() < GameCanvas.player.getX() - attackRanges[1][2]) {

						int randomResponse = GameUtil.randomInt(0, 4);
						if (randomResponse == 0) {
							setPhase((byte) 11);

						} else if (randomResponse == 1) {
							setPhase((byte) 44);

						} else if (randomResponse == 2) {
							if (getX() > GameCanvas.player.getX()) {
								if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player
										.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
									setPhase((byte) 2);
								} else {
									setPhase((byte) 1);
								}
							} else {
								if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player
										.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
									setPhase((byte) 4);
								} else {
									setPhase((byte) 3);
								}
							}
						} else if (randomResponse == 3 || randomResponse == 4
								|| randomResponse == 5) {
							setAction(stateSkillH);
							setPhase((byte) 67);
						}
					}
				} else if ((getY() > GameCanvas.player.getY() + 10 || getY() < GameCanvas.player.getY() - 10)
						&& (getX() < GameCanvas.player.getX() - attackRanges[1][2] || getX() > GameCanvas.player
								.getX() + attackRanges[1][2])) {
					if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player
							.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
						if (getX() > GameCanvas.player.getX()) {
							setPhase((byte) 2);
						} else {
							setPhase((byte) 4);
						}
					} else {
						if (getX() < GameCanvas.player.getX()) {
							setPhase((byte) 3);
						} else {
							setPhase((byte) 1);
						}
					}
				}
				if (((getY() > GameCanvas.player.getY() + 10) || (getY() < GameCanvas.player
						.getY() - 10))
						&& ((getX() >= GameCanvas.player.getX() - attackRanges[1][2]) && (getX() <= GameCanvas.player
								.getX() + attackRanges[1][2]))) {

					// ((x <= m.x) && (y >= m.y))
					if ((getX() <= GameCanvas.player.getX()) && (getY() >= GameCanvas.player.getY())) {

						int randomResponse = GameUtil.randomInt(0, 4);
						if (randomResponse == 0) {
							setPhase((byte) 4);
						}
						if (randomResponse == 1) {
							setPhase((byte) 2);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
							// These breaks leave the phase switch early; the action switch after
							// it still runs.
							break;
						}
						if (randomResponse == 3 || randomResponse == 4
								|| randomResponse == 5) {
							setAction(stateSkillH);
							setPhase((byte) 67);
							break;
						}
						break;
					} else if ((getX() > GameCanvas.player.getX()) && (getY() >= GameCanvas.player.getY())) {

						int randomResponse = GameUtil.randomInt(0, 4);
						if (randomResponse == 0) {
							setPhase((byte) 4);
						}
						if (randomResponse == 1) {
							setPhase((byte) 2);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
							break;
						}
						if (randomResponse == 3 || randomResponse == 4
								|| randomResponse == 5) {
							setAction(stateSkillH);
							setPhase((byte) 67);
							break;
						}
						break;
					} else if ((getX() <= GameCanvas.player.getX()) && (getY() < GameCanvas.player.getY())) {

						int randomResponse = GameUtil.randomInt(0, 4);
						if (randomResponse == 0) {
							setPhase((byte) 3);
						}
						if (randomResponse == 1) {
							setPhase((byte) 1);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
							break;
						}
						if (randomResponse == 3 || randomResponse == 4
								|| randomResponse == 5) {
							setAction(stateSkillH);
							setPhase((byte) 67);
							break;
						}
						break;
					} else if ((getX() > GameCanvas.player.getX()) && (getY() < GameCanvas.player.getY())) {

						int randomResponse = GameUtil.randomInt(0, 4);
						if (randomResponse == 0) {
							setPhase((byte) 3);
						}
						if (randomResponse == 1) {
							setPhase((byte) 1);
						}
						if (randomResponse == 2) {
							setPhase((byte) 5);
							break;
						}
						if (randomResponse == 3 || randomResponse == 4
								|| randomResponse == 5) {
							setAction(stateSkillH);
							setPhase((byte) 67);
							break;
						}
						break;
					}
				}
			}
			break;
		case 1:
			setAction(stateWalk);
			moveTowards(lastX + attackRanges[1][2], lastY - attackRanges[1][3]);
			break;
		case 2:
			setAction(stateWalk);
			moveTowards(lastX + attackRanges[1][2], lastY + attackRanges[1][3]);
			break;
		case 3:
			setAction(stateWalk);
			moveTowards(lastX - attackRanges[1][2], lastY - attackRanges[1][3]);
			break;
		case 4:
			setAction(stateWalk);
			moveTowards(lastX - attackRanges[1][2], lastY + attackRanges[1][3]);
			break;
		case 5:
			setAction(stateWalk);
			moveVertical(lastY);
			break;
		case 6:
			// Waits for skill J to finish before deciding again; the damage itself happens in the
			// action switch below.
			if (action == stateSkillJ && animator.isDone()) {
				phase = 0;
				tick = 0;
			}
			break;
		// vertical move
		case 11:
			setAction(stateWalk);
			if ((GameUtil.screenHeight - GameCanvas.player.getY()) >= (GameCanvas.player.getY() - GameCanvas.buttonWidths[Level.levelIndex])) {
				moveVertical(lastY + attackRanges[1][3]);
			} else {
				moveVertical(lastY - attackRanges[1][3]);
			}
			break;
		// horizontal move
		case 44:
			setAction(stateWalk);
			if (lastX > getX()) {
				moveHorizontal(lastX - attackRanges[1][2]);
			} else {
				moveHorizontal(lastX + attackRanges[1][2]);
			}
			break;
		case 67:
			if (action == stateSkillH && animator.isDone()) {
				// The effect is placed at GameCanvas.player's position when the skill H animation
				// ends.
				rememberPosition();
				GameCanvas.addActor(new Actor(lastX, lastY, (byte) 3, 0));

				phase = 0;
				tick = 0;
			}
			break;
		}
		switch (action) {
		case stateWalk:
			setAction(stateWalk);
			break;
		case stateSkillJ:
			// Hits only while animId is 7, the first hitboxes overlap and GameCanvas.player is in
			// a state canAct() accepts.
			if (animator.frame == 7 && overlapsFirstBox() && canAct()) {
				// Turns GameCanvas.player toward this monster before its state is changed.
				if (getX() > GameCanvas.player.getX()) {
					// facing 0 turns the player right, toward a monster on its right; facing 1
					// turns it left.
					GameCanvas.player.facing = 0;
				} else {
					GameCanvas.player.facing = 1;
				}
				hitPlayer();
			}
			break;
		}
	}

	/**
	 * Rolls 1 to 10 and compares with jumpChance: with jumpChance 3, rolls 1-3 send
	 * GameCanvas.player to state 17 and cost no health.
	 */
	private void hitPlayer() {
		int roll = GameUtil.randomInt(1, 10);
		// player.blending is the threshold: at 3, rolls 1 to 3 send the player to state 17 and 4
		// to 10 cost it health.
		if ((roll >= 1) && (roll <= GameCanvas.player.blending)) {
			GameCanvas.player.setState((byte) 17);
		} else {
			// Otherwise skillCost (40) is taken from GameCanvas.player's health and it goes to
			// state 7.
			GameCanvas.player.health -= skillCost;
			// health is reduced with no lower limit here.
			GameCanvas.player.setState((byte) 7);
		}
	}

	private void rememberPosition() {
		// This is the target that the movement phases aim at and that the skill H effect in
		// thinkMode1 is placed on.
		lastX = GameCanvas.player.getX();
		lastY = GameCanvas.player.getY();
	}

	/**
	 * True when y is within hitRange and x lies between the near and far values of the row, on
	 * either side; with row 0 that is 80 to 90 pixels left or right of GameCanvas.player.
	 */
	public boolean inAttackRange(byte i) {
		// The y test is strict: a gap of exactly hitRange fails. With row 2, x must be 60 to 80
		// pixels to either side.
		if ((posY < GameCanvas.player.getY() + hitRange)
				&& (posY > GameCanvas.player.getY() - hitRange)) {
			// canAct() is also required, so a player in a state outside its list can never be in
			// range.
			if (getX() <= GameCanvas.player.getX() + attackRanges[i][2]
					&& getX() >= GameCanvas.player.getX() + attackRanges[i][0]
					&& canAct()) {
				return true;
			} else if (getX() >= GameCanvas.player.getX() - attackRanges[i][2]
					&& getX() <= GameCanvas.player.getX() - attackRanges[i][0]
					&& canAct()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for the GameCanvas.player states listed; every other state blocks attacks and
	 * range hits.
	 */
	public boolean canAct() {
		// The empty branch falls through to return true; each other state reaches return false.
		if (GameCanvas.player.state == 0
				|| GameCanvas.player.state == 1
				|| GameCanvas.player.state == 12
				|| GameCanvas.player.state == 24
				|| GameCanvas.player.state == 25
				|| GameCanvas.player.state == 26
				|| GameCanvas.player.state == 27
				|| GameCanvas.player.state == 28) {
		} else {
			return false;
		}

		return true;
	}

	/**
	 * First reacts to GameCanvas.player's attack states, then moves this monster's own action
	 * along.
	 */
	public void updateState() {
		// While lying, getting up, knocked down, slammed, in a combo knockdown or dying, the
		// monster ignores the player's attacks.
		if (canChangeAction()) {
			if (attacking) {
				// Faces GameCanvas.player so knockback and later skills point the right way.
				faceTowards(GameCanvas.player.getX());
			}
			switch (GameCanvas.player.state) {
			case 17:
				// Takes player.baseSpeed as damage on the player's frame 3 and is knocked down
				// whatever health remains.
				if (overlapsSecondBox() && (GameCanvas.player.animator.frame == 3)) {
					takeDamage(GameCanvas.player.baseSpeed);
					if (GameCanvas.player.getX() > this.getX()) {
						facingLeft = false;
					} else {
						facingLeft = true;
					}
					this.setAction(stateKnockedDown);
				}
				break;
			case 20:
				if (overlapsSecondBox()) {
					attacking = true;
					// Knockback is modeA - 3, cast to byte; a modeA below 3 gives a negative
					// amount, which advance() turns into a move toward the player.
					if (GameCanvas.player.animator.sequence > 1) {
						advance((byte) (GameCanvas.player.modeA - 3));
						setAction(stateHurt);
					}
					// Damage, the wave and the first type 9 effect happen on the player's frame 1;
					// frame 3 adds only another effect.
					if (GameCanvas.player.animator.frame == 1) {
						takeDamage(GameCanvas.player.climbSpeed);
						GameCanvas.player.spawnWave();
						GameCanvas.addActor(new Actor(getX(), (getY() - 50),
								(byte) 9, 0));
					}
					if (GameCanvas.player.animator.frame == 3) {
						GameCanvas.addActor(new Actor(getX(), (getY() - 50),
								(byte) 9, 0));
					}
					if (GameCanvas.player.posX > this.posX) {
						facingLeft = false;
					} else {
						facingLeft = true;
					}
				}

				break;
			case 21:
				if (overlapsSecondBox()) {
					attacking = true;
					if (GameCanvas.player.animator.sequence > 1) {
						setAction(stateHurt);
						advance((byte) (GameCanvas.player.modeB - 3));
					}

					if (GameCanvas.player.animator.frame == 1) {
						takeDamage(GameCanvas.player.dashDelay);
						GameCanvas.player.spawnWave();
						GameCanvas.addActor(new Actor(getX(), (getY() - 50),
								(byte) 9, 0));
					}
					if (GameCanvas.player.animator.frame == 3) {
						GameCanvas.addActor(new Actor(getX(), (getY() - 50),
								(byte) 9, 0));
					}
					if (GameCanvas.player.posX > this.posX) {
						facingLeft = false;
					} else {
						facingLeft = true;
					}
				}

				break;
			case 22:
				if (overlapsSecondBox()) {
					attacking = true;
					// For an integer frame this is only frame 2, so the knockdown starts after the
					// frame 1 damage.
					if (GameCanvas.player.animator.frame > 1
							&& GameCanvas.player.animator.frame < 3) {

						setAction(stateKnockedDown);
						advance((byte) (GameCanvas.player.modeC - 3));
					}
					if (GameCanvas.player.animator.frame == 1) {
						takeDamage(GameCanvas.player.fallSpeed);
						GameCanvas.addActor(new Actor(getX(), (getY() - 50),
								(byte) 9, 0));
					}
					if (GameCanvas.player.animator.frame == 3) {
						GameCanvas.addActor(new Actor(getX(), (getY() - 50),
								(byte) 9, 0));
					}
					if (GameCanvas.player.animator.frame == 7) {
						GameCanvas.player.spawnWave();
						GameCanvas.addActor(new Actor(getX(), (getY() - 50),
								(byte) 9, 0));
					}
				}
				break;
			case 24:
			case 25:
			case 26:
			case 27:
				// States 24 to 27 share this hit: damage on the player's frame 3, then a flinch
				// with knockback 2, or a knockdown if health is gone.
				if (overlapsSecondBox() && (GameCanvas.player.animator.frame == 3)) {
					GameCanvas.addActor(new Actor(getX(), (getY() - 50),
							(byte) 9, 0));
					takeDamage(GameCanvas.player.dashSpeed);
					// A hit that empties health starts the stateKnockedDown, stateLying, stateDying
					// chain that ends in die().
					if (health <= 0) {
						this.setAction(stateKnockedDown);
					} else {
						advance((byte) damageLow);
						setAction(stateFlinch);
					}
					if (GameCanvas.player.posX > this.posX) {
						facingLeft = false;
					} else {
						facingLeft = true;
					}
				}
				break;
			case 28:
				// A combo hit knocks the monster back 4 here, and stateComboKnockdown keeps
				// pushing 4 more on each update until frame 14.
				if (overlapsSecondBox() && (GameCanvas.player.animator.frame == 3)) {
					GameCanvas.addActor(new Actor(getX(), (getY() - 50),
							(byte) 9, 0));
					takeDamage(GameCanvas.player.dashSpeed);
					setAction(stateComboKnockdown);
					advance((byte) damageMid);
					if (GameCanvas.player.posX > this.posX) {
						facingLeft = false;
					} else {
						facingLeft = true;
					}
				}
				break;
			}
		}
		// Actions that end on animator.isDone() move along a fixed chain: knocked down to lying to
		// getting up to idle, and lying to dying to die() when health is 0 or less.
		switch (action) {
		case stateIdle:
			// Counts idle updates after a hit: takeDamage() sets cooldown to 2, so after two idle
			// updates attacking clears and cooldown returns to 2.
			if (attacking) {
				cooldown--;
				if (cooldown <= 0) {
					attacking = false;
					cooldown = 2;
				}
			}
			break;
		case stateKnockedDown:
			// Pushed back 8 pixels on every update of the knockdown animation, not only once.
			advance((byte) damageHigh);
			if (animator.isDone()) {
				setAction(stateLying);
			}
			break;
		case stateFlinch:
			if (animator.isDone()) {
				setAction(stateIdle);
			}
			break;
		// die() is reached only from here, after the dying animation finishes.
		case stateDying:
			if (animator.isDone()) {
				die();
			}
			break;
		// health is checked here because hits that set stateKnockedDown do not check it themselves.
		case stateLying:
			if (GameCanvas.player.state != 23
					&& GameCanvas.player.state != 18) {
				isFalling = false;
			}
			// Dying is chosen before the done check below, so a monster with no health does not
			// get up.
			if (health <= 0) {
				setAction(stateDying);
			}
			if (animator.isDone()) {
				setAction(stateGetUp);
			}
			break;
		case stateSlammed:
			if (animator.isDone()) {
				setAction(stateLying);
			}
			break;
		case stateComboKnockdown:
			if (animator.frame < 14) {
				advance((byte) damageMid);
			}
			if (animator.isDone()) {
				setAction(stateLying);
			}
			break;
		case stateHurt:
			// Stays hurt while GameCanvas.player remains in states 20 or 21, even after the
			// animation ends.
			if (animator.isDone() && GameCanvas.player.state != 20
					&& GameCanvas.player.state != 21) {
				setAction(stateIdle);
			}
			break;
		case stateSkillC:
			if (animator.isDone()) {
				setAction(stateIdle);
			}
			break;
		case stateGetUp:
			if (animator.isDone()) {
				setAction(stateIdle);
			}
			break;
		}
	}

	// steps toward the target point
	public void moveTowards(int toX, int toY) {
		// from left to right
		if (toX > getX()) {
			posX += moveSpeed;
        if (posX >= toX) {
			posX = toX;
			phase = 0;
		}
			facing = 0;
		}
		// from right to left
		if (toX < getX()) {
			posX -= moveSpeed;
        if (posX <= toX) {
			posX = toX;
        }
			facing = 1;
		}
		// from up to down
		if (toY > getY()) {
			posY += moveSpeed;
		if (posY >= toY) {
			posY = toY;
			phase = 0;
		}
			// buttonHeights is the largest y allowed for the level and buttonWidths the smallest;
			// hitting either ends the walk.
			if (posY > GameCanvas.buttonHeights[Level.levelIndex]) {
				posY = GameCanvas.buttonHeights[Level.levelIndex];
				phase = 0;
			}
		}
		// from down to up
		if (toY < getY()) {
			posY -= moveSpeed;
		if (posY <= toY) {
			posY = toY;
		}
			if (posY < GameCanvas.buttonWidths[Level.levelIndex]) {
				posY = GameCanvas.buttonWidths[Level.levelIndex];
				phase = 0;
			}
		}
		if (getX() == toX && getY() == toY) {
			phase = 0;
		}
	}

    /**
     * Moves only along x, with no bounds. Reaching the target from either side ends the phase.
     */
    public void moveHorizontal(int toX)
    {
      	// from left to right
        if (toX > getX()) {
			posX += moveSpeed;
        if (posX >= toX) {
			posX = toX;
			phase = 0;
		}
			facing = 0;
		}
		// from right to left
		if (toX < getX()) {
			posX -= moveSpeed;
        if (posX <= toX) {
			posX = toX;
			phase = 0;
		}
			facing = 1;
		}
    }


	/**
	 * Moves only along y and clamps to the level's y bounds; reaching the target or a bound ends
	 * the phase.
	 */
	public void moveVertical(int toY) {
		// from up to down
		if (toY > getY()) {
			posY += moveSpeed;
        if (posY >= toY) {
			posY = toY;
			phase = 0;
		}
			if (posY > GameCanvas.buttonHeights[Level.levelIndex]) {
				posY = GameCanvas.buttonHeights[Level.levelIndex];
				phase = 0;
			}
		}
		// from down to up
		if (toY < getY()) {
			posY -= moveSpeed;
        if (posY <= toY) {
			posY = toY;
			phase = 0;
		}
			if (posY < GameCanvas.buttonWidths[Level.levelIndex]) {
				posY = GameCanvas.buttonWidths[Level.levelIndex];
				phase = 0;
			}
		}
	}

	/**
	 * Damage is scaled by GameCanvas.player.powerScale, and every hit also gives GameCanvas.player
	 * energy.
	 */
	public void takeDamage(int damage) {
		// Health drops by damage times player.damageMultiplier, and player.energyByte rises by
		// twice Input.strength.
		health -= damage * GameCanvas.player.damageMultiplier;
        GameCanvas.player.energyByte += 2 * Input.strength;
		// Any walk or skill wait is dropped, so the next decision starts fresh once the AI runs
		// again.
		phase = 0;
		// Puts GameCanvas.player on the same row as this monster, one pixel lower.
		GameCanvas.player.posY = this.posY + 1;
		// attacking blocks the AI, and the cooldown of 2 is counted down in stateIdle.
		attacking = true;
		cooldown = 2;
	}

	public void render(Graphics g) {
        drawShadow(g);

        // The image set is picked by aiMode; any other value draws only the shadow.
        switch (aiMode) {
        case 0:
            animator.draw(GameCanvas.bossImages[0], g, getDrawX(), posY, facing);
            break;
        case 1:
        	 animator.draw(GameCanvas.bossImages[1], g, getDrawX(), posY, facing);
            break;
        case 2:
        	 animator.draw(GameCanvas.bossImages[2], g, getDrawX(), posY, facing);
            break;
        }
        // Boxes are rebuilt after drawing, from the current position, facing and frame size.
        updateBoxes();
    }

	private void drawShadow(Graphics g) {
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the shadow is centred on the point.
        g.drawImage(GameCanvas.shadowImage, getDrawX(), posY, 3);
    }	
	
	public void updateHitBox() {
		// Indices 2 and 3 of the bounds for the current action are the frame width and height.
		frameWidth = animator.getBounds(posX, posY, action)[2];
		frameHeight = animator.getBounds(posX, posY, action)[3];
	}

	public void updateBoxes() {
		updateHitBox();
		// Box 0 is the front box: half the frame width on the facing side, a band frameHeight / 8
		// tall starting frameHeight / 16 above posY. An 80 by 64 frame facing right gives x posX,
		// y posY - 4, width 40, height 8.
		if (facing == 0) {
			hitBox[0][0] = posX;
			hitBox[0][1] = (posY - (frameHeight >> 4));
			hitBox[0][2] = (frameWidth >> 1);
			hitBox[0][3] = (frameHeight >> 3);
		} else if (facing == 1) {
			hitBox[0][0] = (posX - (frameWidth >> 1));
			hitBox[0][1] = (posY - (frameHeight >> 4));
			hitBox[0][2] = (frameWidth >> 1);
			hitBox[0][3] = (frameHeight >> 3);
		}
		// Box 1 spans the full frame width centred on posX, starting labelOffset above posY; the
		// player's attacks are tested against it.
		hitBox[1][0] = (posX - (frameWidth >> 1));
		hitBox[1][1] = (posY - labelOffset);
		hitBox[1][2] = frameWidth;
		hitBox[1][3] = ((labelOffset >> 2) - 10);
	}

	public boolean canChangeAction() {
		// Flinch, hurt, idle, walk and the skills still let hits through.
		if (action == stateLying || action == stateComboKnockdown
        || action == stateGetUp || action == stateSlammed
        || action == stateKnockedDown || action == stateDying) {
        	return false;
        }
		return true;

	}

	public void setAction(byte anim) {
		// Other actions are first switched to -1, so the animator gets a different id before the
		// requested one. Walk, lying and idle, which the code sets on every update, go straight
		// through.
		if (anim != stateWalk && anim != stateLying
				&& anim != stateIdle) {
			setAnimation((byte) -1);
		}
		setAnimation(anim);
	}


    public boolean overlapsSecondBox() {
        // Box index 1 on both sides: this is the test used for the player's attacks in
        // updateState().
        if (GameUtil.overlaps(GameCanvas.player.hitBox[1][0], GameCanvas.player.hitBox[1][1],
            GameCanvas.player.hitBox[1][2],
            GameCanvas.player.hitBox[1][3], 
            hitBox[1][0],
            hitBox[1][1], hitBox[1][2], hitBox[1][3])) {
            return true;
        }
        return false;
    }

    public boolean overlapsFirstBox() {
        // Box index 0 on both sides: this is the test thinkMode1 uses for skill J's hit.
        if (GameUtil.overlaps(GameCanvas.player.hitBox[0][0], GameCanvas.player.hitBox[0][1],
            GameCanvas.player.hitBox[0][2],
            GameCanvas.player.hitBox[0][3], 
            hitBox[0][0],
            hitBox[0][1], hitBox[0][2], hitBox[0][3])) {
            return true;
        }
        return false;
    }


	// death /////////////////////////////////////////////////////////////////
	public void die() {
		// active is cleared before the loop below, so this monster is removed from drawables along
		// with any other inactive entity.
		active = false;
		GameCanvas.bossActive = false;
        GameCanvas.stageOver = false;

		for (int i = 0; i < GameCanvas.drawables.size(); i++) {
			Entity other = (Entity) GameCanvas.drawables.elementAt(i);
			if (!other.active) {
				GameCanvas.drawables.removeElementAt(i);
				// Steps back so the element that shifts into slot i is also checked.
				i--;
			}
		}

		// free memory used for our skill effect images
		for (int i = 0; i < GameCanvas.bossImages.length; i++) {
			GameCanvas.bossImages[i] = null;
		}

		if (introMode == 1) {
			// Stages 1 and 3 queue pendingState 14; stage 5 grants achievement 9 if its flag is
			// not yet set and switches uiMode to 2.
			switch (GameCanvas.stageIndex) {
			case 1:
			case 3:
				GameCanvas.pendingState = 14;
					break;
			case 5:
				if (!Achievement.stageFlags[9]) {
					GameCanvas.grantAchievement(9);
				}
				GameCanvas.uiMode = 2;
				break;
			}
		}
	}

	/**
	 * Moves x away from GameCanvas.player, using the facingLeft value set when the hit was taken.
	 */
	public void advance(byte amount)// knocks this monster back by the given amount
	{
		// With the player to the right (facingLeft false) and an amount of 8, x drops by 8.
		if (!facingLeft) {
			posX -= amount;
		} else {
			posX += amount;
		}
	}

	public void setAnimation(byte id) {
		action = id;
        // Masking turns the signed byte into 0 to 255, so -1 reaches the animator as 255.
        final int animId = action & 255;

		animator.setAnimation(animId);
	}
}
