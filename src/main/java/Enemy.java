/*
 * Drives one enemy: each tick, update runs one of three AI state machines chosen by enemyType
 * unless the enemy is stunned or cooling down, then updateAction applies the player's attacks and
 * steps the current action, then the sprite frame advances. The AI methods choose an aiState from
 * where the player stands and walk toward targets offset from homeX and homeY, which setAiState
 * fills with the player's position at the moment of each choice. Player hits move currentAction
 * into flinch, hurt or knockdown chains that end in IDLE, where a short cooldown runs before the
 * AI resumes, or in DYING, which deactivates the enemy and may drop an effect. render draws the
 * sprite and then rebuilds the two hitboxes that the overlap tests in the next update read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy extends Entity {
	// Entity Actions
	public AnimatedSprite animation;
	/**
	 * Action codes are also animation indices: setAnimation hands currentAction to AnimatedSprite,
	 * so each value must name an animation in the resource loaded by the constructor.
	 */
	public final byte ACTION_IDLE = 0;
	public final byte ACTION_MOVE_NE = 1;
	public final byte ACTION_KNOCKED_DOWN = 2;
	public final byte ACTION_GET_UP = 3;
	public final byte ACTION_DYING = 4;
	public final byte ACTION_LYING = 5;
	public final byte ACTION_FLINCH = 6;
	public final byte ACTION_RETREAT = 7;
	public final byte ACTION_HURT = 8;
	public final byte ACTION_DIE = 9;
	public final byte ACTION_COMBO_KNOCKDOWN = 10;
	public final byte ACTION_SLAMMED = 11;
	public final byte ACTION_JUMP = 12;
	public final byte ACTION_BLOCK = 13;
	public final byte ACTION_THROW = 14;
	public final byte ACTION_LUNGE = 15;
	/**
	 * Starts at -1 until the constructor sets IDLE. setAction also passes briefly through -1,
	 * which setAnimation turns into animation index 255.
	 */
	public byte currentAction = -1;

	/**
	 * When true, update skips the AI but still runs updateAction. This class only reads it.
	 */
	public boolean isStunned = false;
	public byte overheadOffset = 60; // vertical offset of the upper hitbox
	// knockback distances
	public byte attackStep = 2;
	public byte attackStepLarge = 4;
	public byte shootStep = 10;
	/**
	 * Direction used only by knockBack, set from the player's side when a hit lands. False means
	 * the player is to the right, so knockBack moves the enemy left, away from the player. It is
	 * separate from facing, which movement, lunges and drawing use.
	 */
	public boolean facingLeft = false;
	// movement
	public byte moveSpeed = 4;
	public byte enemyType = -1; // 0: patrol AI, 1: guard AI, 2: chase AI
	/**
	 * Set by takeDamage (unless throwing) and by player states 20 to 22. While set, update runs no
	 * AI and updateAction keeps turning the enemy toward the player. It clears only in the IDLE
	 * branch of updateAction.
	 */
	public boolean isCoolingDown = false;

	/**
	 * Ticks left in the cooldown. It is only counted down while the action is IDLE, so a cooldown
	 * lasts through any flinch, hurt or knockdown animation and then 4 more idle ticks.
	 */
	public short cooldownTimer = 0;
	// === NPC AI VARIABLES ===
	public short stepCounter = 0;
	/**
	 * Damage that hitPlayer subtracts from the player. Both lunge attacks use DAMAGE_MEDIUM.
	 */
	public static byte DAMAGE_SMALL = 10;
	public static byte DAMAGE_MEDIUM = 5;
	public static byte DAMAGE_LARGE = 20;

	/**
	 * Half-height in pixels of the row band that isAttackInRange accepts, exclusive on both sides.
	 */
	public static int VERTICAL_REACH = 10;
	/**
	 * One row per enemyType, read by AI index 0, 1 or 2. Column 0 is the inner attack distance and
	 * the half-width of the close box, column 1 the close box half-height, column 2 the outer
	 * attack distance and the horizontal move offset, column 3 the vertical move offset.
	 */
	public byte[][] hitboxSizes = {
			{ 40, 10, 60, 20 }, // For patrollers
			{ 85, 20, 90, 60 }, // For watchers
			{ 60, 20, 80, 40 } // For aggressive chasers
	};
	public static int MAX_HEALTH = 100;
	public static int DETECT_RANGE = 100;
	public static int ATTACK_COOLDOWN = 60;
	public static int PATROL_RANGE = 80;
	public static int CHASE_RANGE = 80;
	public static int MIN_GAP = 40;
	public static int FLEE_THRESHOLD = 60;
	public static int HEAL_AMOUNT = 20;

	/**
	 * The player's position saved by setAiState, not the enemy's own. Every move target in the AI
	 * is an offset from it, so the enemy reacts to where the player was at the last decision.
	 */
	public int homeX = 0, homeY = 0;
	/**
	 * Cleared in the LYING branch unless the player is in state 23 or 18. This class never sets it
	 * to true.
	 */
	public boolean isAlerted = false;

	/**
	 * Chooses the drop on death: 1 and 2 each spawn an effect, other values drop nothing.
	 */
	public int variant = 0;
	/**
	 * AI state: 0 idle and deciding, 1 to 4 diagonal moves, 5 align with the saved player row, 6
	 * attacking, 11 vertical move, 44 horizontal approach. Values outside these do nothing in the
	 * AI switches.
	 */
	public byte aiState = 0;

	// game actor
	public Enemy(String resName, Image img, int x, int y, byte direction, byte type, int health, int skinVariant) {
		// The starting health also becomes maxHealth. mode is set to 1 and is not read elsewhere
		// in this class.
		active = true;
		variant = skinVariant;
		enemyType = type;
		this.health = health;

		maxHealth = health;
		mode = 1;

		// instantiate the AnimatedSprite with the resource name
		animation = new AnimatedSprite(resName);

		// IDLE is one of the actions that setAction sets without passing through -1.
		setAction((byte) 0);
		posX = x;
		posY = y;
		// Facing 1 points toward smaller x: the AI sets 1 when the player is to the left and
		// moveTowards sets it when moving left.
		this.facing = 1;
	}

	public void update() {
		// Only types 0 to 2 have an AI, so any other enemyType still reacts to hits and animates
		// but never moves on its own.
		if (!isStunned && !isCoolingDown) {
			switch (enemyType) {
				case 0:
					patrolAi();
					break;
				case 1:
					guardAi();
					break;
				case 2:
					chaseAi();
					break;
			}
		}
		// updateAction runs after the AI so that a hit in this tick can override the action the AI
		// just set.
		updateAction();

		// The frame advances last, so frame checks in both the AI and updateAction see the frame
		// shown since the previous render.
		animation.advanceFrame();
	}

	public void guardAi() {
		// Horizontal movement has no clamp of its own, so these checks turn the enemy back: past
		// the right edge it heads up-left (state 3), at or before x 0 it heads up-right (state 1).
		// setAiState also saves the player's position as the new home.
		if (this.getX() >= Level.pixelWidths[GameCanvas.substage]) {
			this.setAction(ACTION_IDLE);
			setAiState((byte) 3);
		}
		if (this.getX() <= 0) {
			this.setAction(ACTION_IDLE);
			setAiState((byte) 1);
		}

		// The aiState switch picks or runs a movement. The currentAction switch after it then runs
		// per-action effects such as the throw projectile.
		switch (aiState) {
			// === IDLE ===
			case 0:

				// IDLE is forced on every tick of state 0, so any action still playing with
				// aiState 0 is replaced here whenever the AI runs.
				this.setAction(ACTION_IDLE);

				if (GameCanvas.player.getX() > this.getX()) {
					facing = 0;
				} else {
					facing = 1;
				}
				// Trace from 0: 1 (decide), 2, 3, 4, then 5 resets to 0 before the test, so 5 is
				// never tested and one decision happens every five idle ticks.
				stepCounter++;
				if (stepCounter > 4) {
					stepCounter = 0;
				}
				if (stepCounter % 4 == 1) {
					// Throw sets aiState directly, not through setAiState, so home keeps the
					// position saved at the previous move decision.
					if (isAttackInRange((byte) 1)) {
						setAction((byte) ACTION_THROW);
						aiState = 6;
					} else {

						// Close box around the player, for the guard 85 px wide and 20 px tall on
						// each side. Any pick here can be overwritten by the later blocks in this
						// same tick, because each block calls setAiState again.
						if (this.getY() > GameCanvas.player.getY() - hitboxSizes[1][1] && this.getY() < GameCanvas.player.getY() + hitboxSizes[1][1] &&
								this.getX() > GameCanvas.player.getX() - hitboxSizes[1][0]
								&& this.getX() < GameCanvas.player.getX() + hitboxSizes[1][0]) {
							switch (GameUtil.random(0, 3)) {
								case 0:
									this.setAiState((byte) 3);
									break;
								case 1:
									this.setAiState((byte) 1);
									break;
								case 2:
									this.setAiState((byte) 4);
									break;
								case 3:
									this.setAiState((byte) 2);
									break;
							}
						}
						// An enemy off screen always takes state 44, which walks it to 90 px from
						// the player's saved x on its current side.
						if (!Level.isOnScreen(getX())) {
							setAction((byte) 0);
							setAiState((byte) 44);
						} else if (this.getY() < GameCanvas.player.getY() + 10 && this.getY() > GameCanvas.player.getY() - 10) {
							// Same row (within 10 px) but farther than 90 px sideways: the switch
							// handles results 0 to 2 as vertical move (11), horizontal approach
							// (44) or a diagonal.
							if (this.getX() > GameCanvas.player.getX() + hitboxSizes[1][2] || this.getX() < GameCanvas.player.getX() - hitboxSizes[1][2]) {
								int random = GameUtil.random(0, 2);
								if (random == 0) {
									// The float casts give the byte values 11 and 44.
									setAiState((byte) 11.f);
								} else if (random == 1) {
									setAiState((byte) 44.f);

								} else if (random == 2) {

									// Compares the room below the player (to screenHeight) with
									// the room above it (to buttonWidths[Level.levelIndex], the
									// top limit that moveTowards and moveToY clamp posY to). With
									// at least as much room below, the downward diagonal is
									// chosen.
									if (this.getX() > GameCanvas.player.getX()) {
										if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() -
												GameCanvas.buttonWidths[Level.levelIndex]) {
											this.setAiState((byte) 2);

										} else {
											this.setAiState((byte) 1);
										}
									} else {
										if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() -
												GameCanvas.buttonWidths[Level.levelIndex]) {
											this.setAiState((byte) 4);

										} else {
											this.setAiState((byte) 3);
										}
									}
								}
							}
						} else if (this.getY() > GameCanvas.player.getY() + 10 || this.getY() < GameCanvas.player.getY() - 10) {
							// Different row and farther than 90 px sideways: the diagonal choice
							// uses the same room comparison, with the enemy's side of the player
							// choosing left or right.
							if (this.getX() < GameCanvas.player.getX() - hitboxSizes[1][2] || this.getX() > GameCanvas.player.getX() + hitboxSizes[1][2]) {
								if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() -
										GameCanvas.buttonWidths[Level.levelIndex]) {
									if (this.getX() > GameCanvas.player.getX()) {
										this.setAiState((byte) 2);

									} else {
										this.setAiState((byte) 4);

									}
								} else {
									if (this.getX() < GameCanvas.player.getX()) {
										this.setAiState((byte) 3);
									} else {
										this.setAiState((byte) 1);

									}
								}
							}
						}

						// Different row but within 90 px sideways: this last block overrides
						// earlier picks. Only the vertical side matters: at or below the player
						// gives 4, 2 or 5; above gives 3, 1 or 5.
						if (this.getY() > GameCanvas.player.getY() + 10 || this.getY() < GameCanvas.player.getY() - 10) {
							if (this.getX() >= GameCanvas.player.getX() - hitboxSizes[1][2] && this.getX() <= GameCanvas.player.getX() + hitboxSizes[1][2]) {
								if (this.getX() <= GameCanvas.player.getX() && this.getY() >= GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 4);
									}
									if (random == 1) {
										this.setAiState((byte) 2);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}

								} else if (this.getX() > GameCanvas.player.getX() && this.getY() >= GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 4);
									}
									if (random == 1) {
										this.setAiState((byte) 2);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}
								} else if (this.getX() <= GameCanvas.player.getX() && this.getY() < GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 3);
									}
									if (random == 1) {
										this.setAiState((byte) 1);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}
								} else if (this.getX() > GameCanvas.player.getX() && this.getY() < GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 3);
									}
									if (random == 1) {
										this.setAiState((byte) 1);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}
								}
							}
						}
					}

				}
				break;
			// States 1 to 4 walk diagonally to a corner around home. For the guard row {85, 20,
			// 90, 60}, state 1 targets (homeX + 90, homeY - 60) and state 4 targets (homeX - 90,
			// homeY + 60).
			case 1:
				this.setAction(ACTION_MOVE_NE);

				this.moveTowards(this.homeX + hitboxSizes[1][2], this.homeY - (hitboxSizes[1][3]));
				break;
			case 2:
				this.setAction(ACTION_MOVE_NE);
				this.moveTowards(this.homeX + hitboxSizes[1][2], this.homeY + (hitboxSizes[1][3]));
				break;
			case 3:
				this.setAction(ACTION_MOVE_NE);
				this.moveTowards(this.homeX - hitboxSizes[1][2], this.homeY - (hitboxSizes[1][3]));
				break;
			case 4:
				this.setAction(ACTION_MOVE_NE);
				this.moveTowards(this.homeX - hitboxSizes[1][2], this.homeY + (hitboxSizes[1][3]));
				break;
			// Moves only vertically to the saved player row. moveToY returns aiState to 0 on
			// arrival or at a clamp.
			case 5:
				this.setAction(ACTION_MOVE_NE);
				this.moveToY(this.homeY);
				break;

			case 6:

				// A guard returns to idle straight after the throw. Patrol and chase enemies
				// follow the throw with LUNGE.
				if (this.currentAction == ACTION_THROW && animation.isFinished()) {
					aiState = 0;
					stepCounter = 0;

				}

				break;
			// Goes 60 px above or below the saved player row, toward whichever side has more room
			// by the same comparison used in state 0.
			case 11:

				this.setAction(ACTION_MOVE_NE);

				if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() - GameCanvas.buttonWidths[Level.levelIndex]) {
					this.moveToY(this.homeY + (hitboxSizes[1][3]));
				} else {
					this.moveToY(this.homeY - (hitboxSizes[1][3]));
				}
				break;
			// Stops 90 px from the saved player x on the side the enemy already stands on.
			// Example: home 300, enemy 200, so the target is 210.
			case 44:
				this.setAction(ACTION_MOVE_NE);
				if (this.homeX > this.getX()) {
					this.moveToX(this.homeX - (hitboxSizes[1][2]));
				} else {
					this.moveToX(this.homeX + (hitboxSizes[1][2]));
				}
				break;

		}

		// Runs on every tick after the state logic, whatever aiState is.
		switch (this.currentAction) {

			case ACTION_MOVE_NE:
				// MOVE_NE is re-set each tick, without passing through -1.
				this.setAction(ACTION_MOVE_NE);

				break;
			case ACTION_THROW:
				// On throw frame 2, spawns actor type 2 10 px ahead on the facing side, passing
				// the direction as 0 or 1. A facing value other than 0 or 1 spawns nothing.
				if (animation.frame == 2) {
					if (this.facing == 0) {
						GameCanvas.addActor(new Actor(this.getX() + 10, this.getY(), (byte) 2, 0));

					} else if (this.facing == 1) {
						GameCanvas.addActor(new Actor(this.getX() - 10, this.getY(), (byte) 2,
								1));
					}
				}
				break;

		}
	}

	/**
	 * Same decision tree as guardAi using row 2 of hitboxSizes {60, 20, 80, 40}. It differs in
	 * case 6 and the action switch: a finished throw chains into a lunge, and the lunge can hit
	 * the player.
	 */
	public void chaseAi() {
		if (this.getX() >= Level.pixelWidths[GameCanvas.substage]) {
			this.setAction(ACTION_IDLE);
			this.setAiState((byte) 3);
		}
		if (this.getX() <= 0) {
			this.setAction(ACTION_IDLE);
			this.setAiState((byte) 1);
		}

		switch (aiState) {

			// === IDLE ===
			case 0:

				this.setAction(ACTION_IDLE);

				if (this.currentAction != ACTION_LUNGE && this.currentAction != ACTION_LUNGE) {
					if (GameCanvas.player.getX() > this.getX()) {
						facing = 0;
					} else {
						facing = 1;
					}
				}

				stepCounter++;
				if (stepCounter > 4) {
					stepCounter = 0;
				}
				if (stepCounter % 4 == 1) {
					// With row 2, a throw starts when the enemy stands 60 to 80 px to either side
					// of the player and within 10 px of its row.
					if (isAttackInRange((byte) 2)) {
						setAction((byte) ACTION_THROW);
						aiState = 6;
					} else {

						if (this.getY() > GameCanvas.player.getY() - hitboxSizes[2][1] && this.getY() < GameCanvas.player.getY() + hitboxSizes[2][1] &&
								this.getX() > GameCanvas.player.getX() - hitboxSizes[2][0]
								&& this.getX() < GameCanvas.player.getX() + hitboxSizes[2][0]) {
							switch (GameUtil.random(0, 3)) {
								case 0:
									this.setAiState((byte) 3);
									break;
								case 1:
									this.setAiState((byte) 1);
									break;
								case 2:
									this.setAiState((byte) 4);
									break;
								case 3:
									this.setAiState((byte) 2);
									break;
							}
						}
						if (!Level.isOnScreen(getX())) {
							setAction(ACTION_IDLE);
							setAiState((byte) 44);
						} else if (this.getY() < GameCanvas.player.getY() + 10 && this.getY() > GameCanvas.player.getY() - 10) {
							if (this.getX() > GameCanvas.player.getX() + hitboxSizes[2][2] || this.getX() < GameCanvas.player.getX() - hitboxSizes[2][2]) {
								int random = GameUtil.random(0, 2);
								if (random == 0) {
									setAiState((byte) 11.f);
								} else if (random == 1) {
									setAiState((byte) 44.f);

								} else if (random == 2) {

									if (this.getX() > GameCanvas.player.getX()) {
										if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() -
												GameCanvas.buttonWidths[Level.levelIndex]) {
											this.setAiState((byte) 2);

										} else {
											this.setAiState((byte) 1);
										}
									} else {
										if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() -
												GameCanvas.buttonWidths[Level.levelIndex]) {
											this.setAiState((byte) 4);

										} else {
											this.setAiState((byte) 3);
										}
									}
								}
							}
						} else if (this.getY() > GameCanvas.player.getY() + 10 || this.getY() < GameCanvas.player.getY() - 10) {
							if (this.getX() < GameCanvas.player.getX() - hitboxSizes[2][2] || this.getX() > GameCanvas.player.getX() + hitboxSizes[2][2]) {
								if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() -
										GameCanvas.buttonWidths[Level.levelIndex]) {
									if (this.getX() > GameCanvas.player.getX()) {
										this.setAiState((byte) 2);

									} else {
										this.setAiState((byte) 4);

									}
								} else {
									if (this.getX() < GameCanvas.player.getX()) {
										this.setAiState((byte) 3);
									} else {
										this.setAiState((byte) 1);

									}
								}
							}
						}

						if (this.getY() > GameCanvas.player.getY() + 10 || this.getY() < GameCanvas.player.getY() - 10) {
							if (this.getX() >= GameCanvas.player.getX() - hitboxSizes[2][2] && this.getX() <= GameCanvas.player.getX() + hitboxSizes[2][2]) {
								if (this.getX() <= GameCanvas.player.getX() && this.getY() >= GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 4);
									}
									if (random == 1) {
										this.setAiState((byte) 2);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}

								} else if (this.getX() > GameCanvas.player.getX() && this.getY() >= GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 4);
									}
									if (random == 1) {
										this.setAiState((byte) 2);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}
								} else if (this.getX() <= GameCanvas.player.getX() && this.getY() < GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 3);
									}
									if (random == 1) {
										this.setAiState((byte) 1);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}
								} else if (this.getX() > GameCanvas.player.getX() && this.getY() < GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 3);
									}
									if (random == 1) {
										this.setAiState((byte) 1);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}
								}
							}
						}
					}

				}
				break;
			case 1:
				this.setAction(ACTION_MOVE_NE);

				this.moveTowards(this.homeX + hitboxSizes[2][2], this.homeY - (hitboxSizes[2][3]));
				break;
			case 2:
				this.setAction(ACTION_MOVE_NE);
				this.moveTowards(this.homeX + hitboxSizes[2][2], this.homeY + (hitboxSizes[2][3]));
				break;
			case 3:
				this.setAction(ACTION_MOVE_NE);
				this.moveTowards(this.homeX - hitboxSizes[2][2], this.homeY - (hitboxSizes[2][3]));
				break;
			case 4:
				this.setAction(ACTION_MOVE_NE);
				this.moveTowards(this.homeX - hitboxSizes[2][2], this.homeY + (hitboxSizes[2][3]));
				break;
			case 5:
				this.setAction(ACTION_MOVE_NE);
				this.moveToY(this.homeY);
				break;

			// Two steps: a finished throw becomes a lunge, and only a finished lunge returns the
			// AI to idle and restarts the step counter.
			case 6:
				if (this.currentAction == ACTION_THROW && animation.isFinished()) {
					this.setAction(ACTION_LUNGE);
				}

				if (this.currentAction == ACTION_LUNGE && animation.isFinished()) {
					aiState = 0;
					stepCounter = 0;
				}

				break;
			case 11:

				this.setAction(ACTION_MOVE_NE);

				if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() - GameCanvas.buttonWidths[Level.levelIndex]) {
					this.moveToY(this.homeY + (hitboxSizes[2][3]));
				} else {
					this.moveToY(this.homeY - (hitboxSizes[2][3]));
				}
				break;
			case 44:
				this.setAction(ACTION_MOVE_NE);
				if (this.homeX > this.getX()) {
					this.moveToX(this.homeX - (hitboxSizes[2][2]));
				} else {
					this.moveToX(this.homeX + (hitboxSizes[2][2]));
				}
				break;

		}

		switch (this.currentAction) {

			case ACTION_MOVE_NE:
				this.setAction(ACTION_MOVE_NE);

				break;
			// While shooting, the enemy lunges 2 px per tick forward. At frame 1, if the attack
			// boxes overlap while the player is hittable, the player's direction is set from the
			// saved home X and hitPlayer is called.
			case ACTION_LUNGE:
				if (animation.frame == 1) {
					if (isTouchingPlayerAttack() && this.canBeHit()) {
						if (this.getX() > homeX) {
							GameCanvas.player.facing = 0;
						} else {
							GameCanvas.player.facing = 1;
						}
						hitPlayer(DAMAGE_MEDIUM);
					}
				}
				if (this.facing == 0) {

					posX += 2;

				} else {

					posX -= 2;
				}
				break;

		}
	}

	/**
	 * Saving the player's position before changing state is what makes every target offset fresh.
	 * Code that assigns aiState directly keeps the old home.
	 */
	public void setAiState(byte val) {

		this.saveHomePosition();
		aiState = val;
	}
	/**
	 * Same decision tree as guardAi using row 0 {40, 10, 60, 20}, so patrollers attack from 40 to
	 * 60 px and take shorter moves. Like chaseAi, the throw chains into a lunge.
	 */
	public void patrolAi() {
		if (this.getX() >= Level.pixelWidths[GameCanvas.substage]) {
			this.setAction(ACTION_IDLE);
			this.setAiState((byte) 3);
		}
		if (this.getX() <= 0) {
			this.setAction(ACTION_IDLE);
			this.setAiState((byte) 1);
		}
		switch (aiState) {

			// === IDLE ===
			case 0:

				this.setAction(ACTION_IDLE);

				if (GameCanvas.player.getX() > this.getX()) {
					facing = 0;
				} else {
					facing = 1;
				}
				stepCounter++;
				if (stepCounter > 4) {
					stepCounter = 0;
				}
				// Attack range for row 0: 40 to 60 px to either side, within 10 px of the player's
				// row, and the player in a hittable state.
				if (stepCounter % 4 == 1) {
					if (isAttackInRange((byte) 0)) {

						setAction((byte) ACTION_THROW);
						aiState = 6;
					} else {

						if (this.getY() > GameCanvas.player.getY() - hitboxSizes[0][1] && this.getY() < GameCanvas.player.getY() + hitboxSizes[0][1] &&
								this.getX() > GameCanvas.player.getX() - hitboxSizes[0][0]
								&& this.getX() < GameCanvas.player.getX() + hitboxSizes[0][0]) {
							switch (GameUtil.random(0, 3)) {
								case 0:
									this.setAiState((byte) 3);
									break;
								case 1:
									this.setAiState((byte) 1);
									break;
								case 2:
									this.setAiState((byte) 4);
									break;
								case 3:
									this.setAiState((byte) 2);
									break;
							}
						}
						if (!Level.isOnScreen(getX())) {
							setAction((byte) 0);
							setAiState((byte) 44);
						} else if (this.getY() < GameCanvas.player.getY() + 10 && this.getY() > GameCanvas.player.getY() - 10) {
							if (this.getX() > GameCanvas.player.getX() + hitboxSizes[0][2] || this.getX() < GameCanvas.player.getX() - hitboxSizes[0][2]) {
								int random = GameUtil.random(0, 2);
								if (random == 0) {
									setAiState((byte) 11.f);
								} else if (random == 1) {
									setAiState((byte) 44.f);

								} else if (random == 2) {

									if (this.getX() > GameCanvas.player.getX()) {
										if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() -
												GameCanvas.buttonWidths[Level.levelIndex]) {
											this.setAiState((byte) 2);

										} else {
											this.setAiState((byte) 1);
										}
									} else {
										if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() -
												GameCanvas.buttonWidths[Level.levelIndex]) {
											this.setAiState((byte) 4);

										} else {
											this.setAiState((byte) 3);
										}
									}
								}
							}
						} else if (this.getY() > GameCanvas.player.getY() + 10 || this.getY() < GameCanvas.player.getY() - 10) {
							if (this.getX() < GameCanvas.player.getX() - hitboxSizes[0][2] || this.getX() > GameCanvas.player.getX() + hitboxSizes[0][2]) {
								if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() -
										GameCanvas.buttonWidths[Level.levelIndex]) {
									if (this.getX() > GameCanvas.player.getX()) {
										this.setAiState((byte) 2);

									} else {
										this.setAiState((byte) 4);

									}
								} else {
									if (this.getX() < GameCanvas.player.getX()) {
										this.setAiState((byte) 3);
									} else {
										this.setAiState((byte) 1);

									}
								}
							}
						}

						if (this.getY() > GameCanvas.player.getY() + 10 || this.getY() < GameCanvas.player.getY() - 10) {
							if (this.getX() >= GameCanvas.player.getX() - hitboxSizes[0][2] && this.getX() <= GameCanvas.player.getX() + hitboxSizes[0][2]) {
								if (this.getX() <= GameCanvas.player.getX() && this.getY() >= GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 4);
									}
									if (random == 1) {
										this.setAiState((byte) 2);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}

								} else if (this.getX() > GameCanvas.player.getX() && this.getY() >= GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 4);
									}
									if (random == 1) {
										this.setAiState((byte) 2);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}
								} else if (this.getX() <= GameCanvas.player.getX() && this.getY() < GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 3);
									}
									if (random == 1) {
										this.setAiState((byte) 1);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}
								} else if (this.getX() > GameCanvas.player.getX() && this.getY() < GameCanvas.player.getY()) {
									int random = GameUtil.random(0, 2);
									if (random == 0) {
										this.setAiState((byte) 3);
									}
									if (random == 1) {
										this.setAiState((byte) 1);
									}
									if (random == 2) {
										this.setAiState((byte) 5);
									}
								}
							}
						}
					}

				}
				break;
			case 1:
				this.setAction(ACTION_MOVE_NE);

				this.moveTowards(this.homeX + hitboxSizes[0][2], this.homeY - (hitboxSizes[0][3]));
				break;
			case 2:
				this.setAction(ACTION_MOVE_NE);
				this.moveTowards(this.homeX + hitboxSizes[0][2], this.homeY + (hitboxSizes[0][3]));
				break;
			case 3:
				this.setAction(ACTION_MOVE_NE);
				this.moveTowards(this.homeX - hitboxSizes[0][2], this.homeY - (hitboxSizes[0][3]));
				break;
			case 4:
				this.setAction(ACTION_MOVE_NE);
				this.moveTowards(this.homeX - hitboxSizes[0][2], this.homeY + (hitboxSizes[0][3]));
				break;
			case 5:
				this.setAction(ACTION_MOVE_NE);
				this.moveToY(this.homeY);
				break;

			case 6:
				if (this.currentAction == ACTION_THROW && animation.isFinished()) {
					this.setAction(ACTION_LUNGE);
				}

				if (this.currentAction == ACTION_LUNGE && animation.isFinished()) {
					aiState = 0;
					stepCounter = 0;
				}

				break;
			case 11:

				this.setAction(ACTION_MOVE_NE);

				if (GameUtil.screenHeight - GameCanvas.player.getY() >= GameCanvas.player.getY() - GameCanvas.buttonWidths[Level.levelIndex]) {
					this.moveToY(this.homeY + (hitboxSizes[0][3]));
				} else {
					this.moveToY(this.homeY - (hitboxSizes[0][3]));
				}
				break;
			case 44:
				this.setAction(ACTION_MOVE_NE);
				if (this.homeX > this.getX()) {
					this.moveToX(this.homeX - (hitboxSizes[0][2]));
				} else {
					this.moveToX(this.homeX + (hitboxSizes[0][2]));
				}
				break;

		}

		switch (this.currentAction) {

			case ACTION_MOVE_NE:
				this.setAction(ACTION_MOVE_NE);

				break;
			// The patrol lunge moves 4 px per tick, and the player's facing comes from the current
			// positions rather than homeX.
			case ACTION_LUNGE:
				if (animation.frame == 1) {
					if (isTouchingPlayerAttack() && this.canBeHit()) {
						if (this.getX() > GameCanvas.player.getX()) {
							GameCanvas.player.facing = 0;
						} else {
							GameCanvas.player.facing = 1;
						}
						hitPlayer(DAMAGE_MEDIUM);
					}
				}
				if (this.facing == 0) {

					posX += 4;
				} else {

					posX -= 4;
				}
				break;

		}
	}

	/**
	 * Rolls GameUtil.random(1, 10): a roll at or below the player's blending value puts the player
	 * in state 17 with no damage. Otherwise damage is subtracted and the player goes to state 7.
	 * Example: blending 3 and a roll of 2 means no damage.
	 */
	private void hitPlayer(byte damage) {
		int randomChance = GameUtil.random(1, 10);
		if (randomChance >= 1 && randomChance <= GameCanvas.player.blending) {
			GameCanvas.player.setState((byte) 17);
		} else {
			GameCanvas.player.health -= damage;
			GameCanvas.player.setState((byte) 7);
		}
	}

	/**
	 * Stores the player's position, not the enemy's, as the AI reference point.
	 */
	private void saveHomePosition() {
		homeX = GameCanvas.player.getX();
		homeY = GameCanvas.player.getY();
	}

	/**
	 * True when the enemy's y is within VERTICAL_REACH of the player's and its horizontal gap is
	 * between columns 0 and 2 of the row, inclusive, on either side. Example for row 1: enemy at x
	 * 400 and player at 312 gives a gap of 88, inside 85 to 90.
	 */
	public boolean isAttackInRange(byte index) {
		if (this.posY < (GameCanvas.player.getY() + VERTICAL_REACH) && (this.posY > GameCanvas.player.getY() - VERTICAL_REACH)) {
			if (this.getX() <= GameCanvas.player.getX() + hitboxSizes[index][2] && this.getX() >= GameCanvas.player.getX() + hitboxSizes[index][0] && canBeHit()) {
				return true;
			} else if (this.getX() >= GameCanvas.player.getX() - hitboxSizes[index][2] && this.getX() <= GameCanvas.player.getX() - hitboxSizes[index][0] && canBeHit()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists the player states the enemy may attack into: 0, 1, 12, 19 and 24 to 28. 24 to 28 are
	 * also the states that updateAction treats as player attacks.
	 */
	public boolean canBeHit() {
		if (GameCanvas.player.state == 0 || GameCanvas.player.state == 1 || GameCanvas.player.state == 12 ||
				GameCanvas.player.state == 24 || GameCanvas.player.state == 25 || GameCanvas.player.state == 26 || GameCanvas.player.state == 27 ||
				GameCanvas.player.state == 28 || GameCanvas.player.state == 19) {
			return true;
		}
		return false;
	}
	/**
	 * The first part applies the player's attacks, only while isActive holds. It reads
	 * Player2.state, not GameCanvas.player.state. The second part advances the current action.
	 */
	public void updateAction() {

		// The player's attacks land only while the enemy is outside the knockdown chain (see
		// isActive). A knocked-down or dying enemy cannot be hit again.
		if (isActive()) {
			// A cooling-down enemy runs no AI, so this keeps it turned toward the player.
			if (isCoolingDown) {
				if (GameCanvas.player.getX() > this.getX()) {
					facing = 0;
				} else {
					facing = 1;
				}
			}
			switch (Player2.state) {

				// Hits only on player frame 3 with the bodies overlapping. The knockback comes
				// from the KNOCKED_DOWN branch below in this same tick.
				case 17:
					if (isTouchingPlayerBody()) {
						if (GameCanvas.player.animator.frame == 3) {
							takeDamage((int) Player2.baseSpeed);

							if (GameCanvas.player.getX() > this.getX()) {
								this.facingLeft = false;
							} else {
								this.facingLeft = true;
							}
							// KNOCKED_DOWN knocks back shootStep (10 px) every tick until its animation
							// ends, and then goes to LYING.
							setAction(ACTION_KNOCKED_DOWN);
						}
					}

					break;

				// States 20 and 21 share a pattern: damage on player frame 1, a type 9 actor 50 px
				// above the enemy on frames 1 and 3, and HURT or knockdown once the player
				// animation's sequence passes 1.
				case 20:

					if (isTouchingPlayerBody()) {
						isCoolingDown = true;
						// A zero step does not move the enemy.
						knockBack((byte) 0);

						if (GameCanvas.player.animator.sequence > 1) {
							if (health <= 0) {
								setAction(ACTION_KNOCKED_DOWN);
							} else {

								setAction(ACTION_HURT);
								// A mode below 3 gives a negative step, which pushes the enemy
								// toward the player instead of away. Example: modeA 5 pushes it 2
								// px away.
								knockBack((byte) (GameCanvas.player.modeA - 3));
							}
						}
						if (GameCanvas.player.animator.frame == 1) {
							takeDamage((int) Player2.climbSpeed);
							GameCanvas.player.spawnWave();

							GameCanvas.addActor(
									new Actor(this.getX(), this.getY() - 50, (byte) 9, 0));
						}
						if (GameCanvas.player.animator.frame == 3) {

							GameCanvas.addActor(
									new Actor(this.getX(), this.getY() - 50, (byte) 9, 0));
						}
						// facingLeft is updated after the knockBack calls above, so those calls
						// use the direction from the previous hit.
						if (GameCanvas.player.posX > this.posX) {
							this.facingLeft = false;
						} else {
							this.facingLeft = true;
						}

					}

					break;
				case 21:

					if (isTouchingPlayerBody()) {
						isCoolingDown = true;
						knockBack((byte) 0);

						if (GameCanvas.player.animator.sequence > 1) {
							if (health <= 0) {
								setAction(ACTION_KNOCKED_DOWN);
							} else {

								setAction(ACTION_HURT);
								knockBack((byte) (GameCanvas.player.modeB - 3));
							}
						}
						if (GameCanvas.player.animator.frame == 1) {
							takeDamage((int) Player2.dashDelay);
							GameCanvas.player.spawnWave();

							GameCanvas.addActor(
									new Actor(this.getX(), this.getY() - 50, (byte) 9, 0));
						}
						if (GameCanvas.player.animator.frame == 3) {

							GameCanvas.addActor(
									new Actor(this.getX(), this.getY() - 50, (byte) 9, 0));
						}
						if (GameCanvas.player.posX > this.posX) {
							this.facingLeft = false;
						} else {
							this.facingLeft = true;
						}

					}

					break;
				// Unlike the other attack states, this one never updates facingLeft, so its
				// knockbacks use the direction left by an earlier hit.
				case 22:
					if (isTouchingPlayerBody()) {
						isCoolingDown = true;
						knockBack((byte) 0);
						// Only a player frame strictly between 1 and 3 starts the KNOCKED_DOWN knock.
						if (GameCanvas.player.animator.frame > 1 && GameCanvas.player.animator.frame < 3) {

							setAction(ACTION_KNOCKED_DOWN);
							knockBack((byte) (GameCanvas.player.modeC - 3));

						}

						if (GameCanvas.player.animator.frame == 1) {
							takeDamage((int) Player2.fallSpeed);

							GameCanvas.addActor(
									new Actor(this.getX(), this.getY() - 50, (byte) 9, 0));
						}
						if (GameCanvas.player.animator.frame == 3) {

							GameCanvas.addActor(
									new Actor(this.getX(), this.getY() - 50, (byte) 9, 0));
						}
						if (GameCanvas.player.animator.frame == 7) {
							GameCanvas.player.spawnWave();
							GameCanvas.addActor(
									new Actor(this.getX(), this.getY() - 50, (byte) 9, 0));
						}
					}
					break;

				// These four states share one hit: on player frame 3 with the bodies overlapping.
				// Damage comes before the health check, so the hit that empties health starts the
				// knockdown chain.
				case 24:
				case 25:
				case 26:
				case 27:

					if (isTouchingPlayerBody()) {

						if (GameCanvas.player.animator.frame == 3) {

							GameCanvas.addActor(
									new Actor(this.getX(), this.getY() - 50, (byte) 9, 0));

							takeDamage((int) Player2.dashSpeed);
							if (health <= 0) {
								setAction(ACTION_KNOCKED_DOWN);
							} else {
								// Pushes by attackStep using the facingLeft left by an earlier
								// hit. facingLeft is updated only after this.
								knockBack(attackStep);
								// A hit does not cancel a throw in progress. The enemy switches to
								// FLINCH only when it is not throwing.
								if (this.currentAction != ACTION_THROW) {
									setAction(ACTION_FLINCH);

								}
							}

							if (GameCanvas.player.posX > this.posX) {
								this.facingLeft = false;
							} else {
								this.facingLeft = true;
							}
						}
					}

					break;

				// The heaviest hit: damage, then the combo knockdown pushes attackStepLarge (4 px)
				// now and on each later tick before frame 14.
				case 28:
					if (isTouchingPlayerBody()) {

						if (GameCanvas.player.animator.frame == 3) {

							GameCanvas.addActor(
									new Actor(this.getX(), this.getY() - 50, (byte) 9, 0));

							takeDamage((int) Player2.dashSpeed);

							// COMBO_KNOCKDOWN pushes by attackStepLarge here and again on each tick until
							// animation frame 14.
							setAction(ACTION_COMBO_KNOCKDOWN);
							knockBack(attackStepLarge);

							if (GameCanvas.player.posX > this.posX) {
								this.facingLeft = false;
							} else {
								this.facingLeft = true;
							}
						}
					}

					break;

			}

		}

		// Advances the current action. Each reaction animation ends in IDLE or LYING, and LYING
		// leads to GET_UP or DYING.
		switch (this.currentAction) {

			case ACTION_IDLE:
				// Trace with cooldownTimer 4: idle ticks take it to 3, 2, 1, 0, and on the fourth
				// the AI is allowed again and the timer is reloaded with 4.
				if (isCoolingDown) {
					cooldownTimer--;
					if (cooldownTimer <= 0) {
						isCoolingDown = false;
						cooldownTimer = 4;
					}
				}

				break;
			case ACTION_MOVE_NE:
				this.setAction(ACTION_MOVE_NE);

				break;
			case ACTION_KNOCKED_DOWN:
				knockBack(shootStep);
				if (animation.isFinished()) {
					this.setAction(ACTION_LYING);
				}
				break;
			case ACTION_GET_UP:
				if (animation.isFinished()) {
					this.setAction(ACTION_IDLE);
				}
				break;

			case ACTION_FLINCH:
				if (animation.isFinished()) {
					this.setAction(ACTION_IDLE);
				}
				break;
			// While the frame is below 14 the enemy slides 4 px per tick. Example: 14 ticks
			// starting at frame 0 give 56 px plus the 4 px from the hit itself.
			case ACTION_COMBO_KNOCKDOWN:
				if (animation.frame < 14) {
					knockBack(attackStepLarge);
				}
				if (animation.isFinished()) {
					this.setAction(ACTION_LYING);
				}
				break;
			case ACTION_SLAMMED:
				if (animation.isFinished()) {
					this.setAction(ACTION_LYING);
				}

				break;
			// HURT lasts while the player is still in state 20 or 21, even after its animation
			// ends, so a held combo keeps the enemy stunned.
			case ACTION_HURT:
				if (animation.isFinished() && Player2.state != 20 && Player2.state != 21) {
					this.setAction(ACTION_IDLE);
				}
				break;
			// DIE returns to IDLE and does not deactivate the enemy. Only the DYING branch below
			// does that.
			case ACTION_DIE:
				if (animation.isFinished()) {
					this.setAction(ACTION_IDLE);
				}
				break;
			// This is the fork of the knockdown chain. With no health left the enemy goes to
			// DYING (removal). Otherwise, when the animation ends, it goes to GET_UP and then
			// IDLE.
			case ACTION_LYING:
				// Reads GameCanvas.player.state here, while the attack switch above reads
				// Player2.state.
				if (GameCanvas.player.state != 23 && GameCanvas.player.state != 18) {
					isAlerted = false;
				}

				if (health <= 0) {
					setAction(ACTION_DYING);
				} else if (animation.isFinished()) {
					this.setAction(ACTION_GET_UP);
				}
				break;
			case ACTION_DYING:
				// Removal waits for the DYING animation to finish. The drop X is clamped 10 px
				// inside the level width read through Level.stateIndex. Variants 1 and 2 drop
				// effect types 4 and 5, and other variants drop nothing.
				if (animation.isFinished()) {
					active = false;

					// Counted once per enemy, since active becomes false in the same step.
					Achievement.unlockedCount++;
					int xextra = 0;
					xextra = this.getX();

					// keep the dropped effect inside the level bounds
					if (this.getX() < 0) {
						xextra = 10;
					}
					if (this.getX() > Level.pixelWidths[Level.stateIndex]) {
						xextra = Level.pixelWidths[Level.stateIndex] - 10;
					}
					if (variant == 1) {
						GameCanvas.addEffectSprite(
								new Effect(xextra, this.getY(), (byte) 4, (byte) 4));

					}
					if (variant == 2) {
						GameCanvas.addEffectSprite(
								new Effect(xextra, this.getY(), (byte) 5, (byte) 4));

					}

				}
				break;
		}

	}

	/**
	 * Moves up to moveSpeed per axis per tick and clamps at the target. Example: x 100 toward 110
	 * goes 104, 108, then 112 clamped to 110. Assigning aiState 0 here bypasses setAiState, so
	 * home is not re-saved.
	 */
	public void moveTowards(int x, int y) {
		if (x > this.getX()) {
			this.posX += moveSpeed;
			if (this.posX >= x) {
				this.posX = x;
				aiState = 0;
			}
			facing = 0;
		}
		// Arriving from the right only clamps x. The state then ends through the combined check at
		// the end or a y clamp.
		if (x < this.getX()) {
			this.posX -= moveSpeed;
			if (this.posX <= x) {
				this.posX = x;
			}
			facing = 1;
		}
		if (y > this.getY()) {
			this.posY += moveSpeed;
			if (this.posY >= y) {
				this.posY = y;
				aiState = 0;
			}
			// buttonHeights[Level.levelIndex] is the lowest allowed posY and
			// buttonWidths[Level.levelIndex] the highest, both per level. Hitting either ends the
			// move, so a corner beyond the band is never reached.
			if (this.posY > GameCanvas.buttonHeights[Level.levelIndex]) {
				this.posY = GameCanvas.buttonHeights[Level.levelIndex];
				aiState = 0;
			}
		}
		if (y < this.getY()) {
			this.posY -= moveSpeed;
			if (this.posY <= y) {
				this.posY = y;
			}
			if (this.posY < GameCanvas.buttonWidths[Level.levelIndex]) {
				this.posY = GameCanvas.buttonWidths[Level.levelIndex];
				aiState = 0;
			}
		}
		// Ends the state once both axes sit exactly on the target.
		if (this.getX() == x && this.getY() == y) {
			aiState = 0;
		}
	}

	/**
	 * Horizontal-only move used by state 44. Arrival from either side returns aiState to 0, and no
	 * x bounds apply.
	 */
	public void moveToX(int x) {
		if (x > this.getX()) {
			this.posX += moveSpeed;
			if (this.posX >= x) {
				this.posX = x;
				aiState = 0;
			}
			facing = 0;
		}
		if (x < this.getX()) {
			this.posX -= moveSpeed;
			if (this.posX <= x) {
				this.posX = x;
				aiState = 0;
			}
			facing = 1;
		}
	}

	/**
	 * Vertical-only move used by states 5 and 11, with the same per-level y clamps as moveTowards.
	 * Arrival or a clamp returns aiState to 0.
	 */
	public void moveToY(int y) {

		if (y > this.getY()) {
			this.posY += moveSpeed;
			if (this.posY >= y) {
				this.posY = y;
				aiState = 0;
			}
			if (this.posY > GameCanvas.buttonHeights[Level.levelIndex]) {
				this.posY = GameCanvas.buttonHeights[Level.levelIndex];
				aiState = 0;
			}
		}
		if (y < this.getY()) {
			this.posY -= moveSpeed;
			if (this.posY <= y) {
				this.posY = y;
				aiState = 0;
			}
			if (this.posY < GameCanvas.buttonWidths[Level.levelIndex]) {
				this.posY = GameCanvas.buttonWidths[Level.levelIndex];
				aiState = 0;
			}
		}
	}

	/**
	 * Applies only while health is positive, so extra hits on an enemy already at or below 0
	 * neither lower health further nor give the player energy.
	 */
	public void takeDamage(int damage) {
		if (this.health > 0) {
			this.health -= damage;

			// Each landed hit adds twice Input.strength to Player2.energyByte.
			Player2.energyByte += Input.strength * 2;
			// A throw keeps running: no cooldown is set and aiState stays 6, so the enemy finishes
			// its attack.
			if (this.currentAction != ACTION_THROW) {
				isCoolingDown = true;
				cooldownTimer = 4;

				aiState = 0;

			}

			// Moves the player to 1 px below the enemy's y on each hit.
			GameCanvas.player.posY = this.getY() + 1;

		}
	}

	/**
	 * Also refreshes the hitboxes, so the overlap tests in the next update use the boxes from this
	 * frame's sprite size and facing.
	 */
	public void render(Graphics g) {
		drawShadow(g);

		// The image comes from GameCanvas.enemyImages by enemyType, so any other type draws only
		// its shadow.
		switch (enemyType) {
			case 0:
				animation.draw(GameCanvas.enemyImages[0], g, this.getDrawX(), posY, facing);
				break;
			case 1:
				animation.draw(GameCanvas.enemyImages[1], g, this.getDrawX(), posY, facing);
				break;
			case 2:
				animation.draw(GameCanvas.enemyImages[2], g, this.getDrawX(), posY, facing);
				break;
		}
		updateHitboxes();

	}

	/**
	 * The shadow is centred on the drawing x and posY, the feet point.
	 */
	private void drawShadow(Graphics g) {
		g.drawImage(GameCanvas.shadowImage, this.getDrawX(), posY, Graphics.VCENTER | Graphics.HCENTER);

	}

	/**
	 * Takes width and height as elements 2 and 3 of the bounds for the current action, so the
	 * boxes follow the current animation.
	 */
	public void computeSize() {
		frameWidth = (animation.getBounds(posX, posY, currentAction)[2]);
		frameHeight = (animation.getBounds(posX, posY, currentAction)[3]);
	}

	/**
	 * Box 0 is the attack box: half the frame width on the facing side of posX, starting h/16
	 * above posY and h/8 tall. Example 64 x 96: facing 0 gives (posX, posY - 6, 32, 12). A facing
	 * other than 0 or 1 leaves it unchanged.
	 */
	public void updateHitboxes() {
		computeSize();
		if (this.facing == 0) {
			hitBox[0][0] = posX;
			hitBox[0][1] = posY - (frameHeight >> 4);
			hitBox[0][2] = (frameWidth >> 1);
			hitBox[0][3] = (frameHeight >> 3);
		} else if (this.facing == 1) {
			hitBox[0][0] = posX - (frameWidth >> 1);
			hitBox[0][1] = posY - (frameHeight >> 4);
			hitBox[0][2] = (frameWidth >> 1);
			hitBox[0][3] = (frameHeight >> 3);
		}

		// Box 1 is the body box: full frame width centred on posX, starting overheadOffset above
		// posY. With overheadOffset 60 its height is 15 - 10 = 5. An overheadOffset from 40 to 43
		// gives height 0, and below 40 a negative height.
		hitBox[1][0] = posX - (frameWidth >> 1);
		hitBox[1][1] = posY - overheadOffset;
		hitBox[1][2] = frameWidth;
		hitBox[1][3] = (overheadOffset >> 2) - 10;
	}

	/**
	 * False during LYING, COMBO_KNOCKDOWN, GET_UP, SLAMMED, KNOCKED_DOWN and DYING, so player
	 * attacks cannot land then.
	 */
	public boolean isActive() {
		if (!(currentAction == ACTION_LYING || currentAction == ACTION_COMBO_KNOCKDOWN || currentAction == ACTION_GET_UP || currentAction == ACTION_SLAMMED || currentAction == ACTION_KNOCKED_DOWN
				|| currentAction == ACTION_DYING)) {

			return true;
		}
		return false;
	}

	/**
	 * Every action except MOVE_NE, LYING and IDLE first passes through action -1, so setting the
	 * action the enemy already has still changes the animation index twice. The three excluded
	 * actions are set again on every tick by the AI and by the action switches.
	 */
	public void setAction(byte newAction) {
		if (newAction != ACTION_MOVE_NE && newAction != ACTION_LYING && newAction != ACTION_IDLE) {
			setAnimation((byte) -1);
		}
		setAnimation(newAction);
	}

	/**
	 * Pairs the player's body box (index 1) with the enemy's body box. Player attacks in
	 * updateAction use this test.
	 */
	public boolean isTouchingPlayerBody() {

		if (GameUtil.rectsOverlap(GameCanvas.player.hitBox[1][0], GameCanvas.player.hitBox[1][1],
				GameCanvas.player.hitBox[1][2], GameCanvas.player.hitBox[1][3], this.hitBox[1][0], this.hitBox[1][1], this.hitBox[1][2], this.hitBox[1][3])) {
			return true;
		}
		return false;
	}

	/**
	 * Pairs the attack boxes (index 0) of player and enemy. Only the enemy lunges use this test.
	 */
	public boolean isTouchingPlayerAttack() {

		if (GameUtil.rectsOverlap(GameCanvas.player.hitBox[0][0], GameCanvas.player.hitBox[0][1],
				GameCanvas.player.hitBox[0][2], GameCanvas.player.hitBox[0][3], this.hitBox[0][0], this.hitBox[0][1], this.hitBox[0][2], this.hitBox[0][3])) {
			return true;
		}
		return false;
	}

	/**
	 * Moves along x only, against the facingLeft side. A negative dx reverses the push. Example:
	 * player at 200, enemy at 150, dx 10: facingLeft false, so x becomes 140.
	 */
	public void knockBack(byte dx) {
		if (!facingLeft) {
			this.posX -= dx;
		} else {
			this.posX += dx;
		}
	}


	/**
	 * The mask turns the byte into 0 to 255, so -1 reaches AnimatedSprite as 255 and action codes
	 * 0 to 15 pass unchanged.
	 */
	public void setAnimation(byte index) {
		currentAction = index;
		int animationIndex = currentAction & 0xFF;
		animation.setAnimation(animationIndex);
	}

}
