package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {

	public static Actor player;
	// Kinds of map actors, the u16 at +12 of an actor record; spawned actors are energy stones
	private static final int KIND_HERO = 0;
	private static final int KIND_ENEMY = 1;
	private static final int KIND_BOSS = 2;
	private static final int KIND_NPC = 3;
	private static final int KIND_EXIT = 4;
	private static final int KIND_LAST_EXIT = 5;
	private static final int KIND_GATE = 6;
	private static final int KIND_STONE = 7;
	private static final int STEP = 4;
	private static final int ENEMY_STEP = 2;
	private static final int NEAR = 64;
	private static final int ATTACK = 10;
	private static final int HIT_PAUSE = 30;

	/**
	 * Binds the sprite to this sprite id's definition and cached images, starting animation anim
	 * at once and looping.
	 */
	final public Actor spawn(int index, int spriteId, int anim) {
		this.index = index;
		this.spriteId = spriteId;
		this.animation = MainGameCanvas.spriteDefs[spriteId];
		this.frames = new Image[this.animation.indexTable.length];
		for (int i = 0; i < this.frames.length; ++i) {
			this.frames[i] = MainGameCanvas.imageCache[this.animation.indexTable[i]];
		}
		this.sprite.frameData = this.animation;
		this.sprite.images = this.frames;
		this.setAnim(anim, true, true);
		return this;
	}
	final public void setId(int id) {
		this.index = id;
	}
	// A map actor (re)reads its record from mapData; a spawned one is an energy stone
	final public void reset() {
		// Only indices below actorCount have a record in mapData. It holds the sprite id at +2, x
		// at +8, y at +10 and the kind at +12.
		if (this.index < MainGameCanvas.actorCount) {
			final int at = MainGameCanvas.actorOffsets[this.index];
			final int spriteId = MainGameCanvas.readUnsigned(MainGameCanvas.mapData, at + 2, 2);
			// spawn reads spriteDefs and imageCache for this sprite id, so the load comes first.
			MainGameCanvas.loadAnimData(spriteId);
			this.spawn(this.index, spriteId, 0);
			this.kind = MainGameCanvas.readUnsigned(MainGameCanvas.mapData, at + 12, 2);
			this.posX = MainGameCanvas.readShortAt(MainGameCanvas.mapData, at + 8);
			this.posY = MainGameCanvas.readShortAt(MainGameCanvas.mapData, at + 10);
			this.hp = this.maxHp = MainGameCanvas.actorHp[this.index];
		}
		else {
			// A spawned stone keeps the position and hp its spawner gives it.
			this.kind = KIND_STONE;
		}
		this.flags = 0;
		this.cooldown = 0;
		this.talking = false;
		this.facingLeft = false;
		this.centerY = this.posY;
		this.isBoss = this.kind == KIND_BOSS;
		// indexOf keeps a second reset of the same actor from listing it twice.
		if ((this.kind == KIND_ENEMY || this.isBoss) && MainGameCanvas.enemyList.indexOf(this) < 0) {
			MainGameCanvas.enemyList.add(this);
		}
		if (this.kind == KIND_HERO) {
			player = this;
			this.level = 1;
			this.energy = 0;
			this.maxEnergy = 300;
			// heroLevel >= 0 means leaveStage carried the stats over. Otherwise the hero starts at
			// level 1 with energy 0 of 300.
			if (MainGameCanvas.heroLevel >= 0) {
				this.level = MainGameCanvas.heroLevel;
				this.hp = MainGameCanvas.heroHp;
				this.energy = MainGameCanvas.heroEnergy;
				this.maxHp = MainGameCanvas.heroMaxHp;
				this.maxEnergy = MainGameCanvas.heroMaxEnergy;
			}
		}
	}
	final public void release() {
		this.index = -1;
		this.flags = 0;
		this.animation = null;
	}
	final public void clearFrames() {
		this.frames = null;
	}
	final public boolean hasFlag(int bits) {
		return (this.flags & bits) != 0;
	}
	// Sets (or clears) flag bits: 4 down, 16 not drawn, 64 to be removed
	final public void setFlag(int bits, boolean on) {
		if (on) {
			this.flags |= bits;
		}
		else {
			this.flags &= ~bits;
		}
	}
	final public void setAnim(int anim, boolean force, boolean loop) {
		this.sprite.setFrame(anim, force, loop);
		// Cleared so that a one-shot animation that has already ended is not read as the end of
		// the new one.
		this.animDone = false;
	}
	final public int getAnimState() {
		return this.sprite.getAnimation();
	}
	final public void setStatus(byte status) {
		this.setAnim(status, false, true);
	}
	final public void animate() {
		this.sprite.update();
		this.animDone = this.sprite.ended;
	}
	final public void renderAt(SpriteDrawer drawer, int x, int y, boolean flipX, boolean flipY) {
		if (this.frames != null) {
			this.sprite.draw(drawer, x, y, flipX, flipY);
		}
	}
	final public void render(SpriteDrawer drawer, Graphics g) {
		this.renderAt(drawer, this.posX - MainGameCanvas.camera.getX(), this.posY - MainGameCanvas.camera.getY(), this.facingLeft, false);
	}
	final public void restoreHp() {
		this.hp = this.maxHp;
	}
	final public void restoreMp() {
		this.energy = this.maxEnergy;
	}
	final public void revive() {
		this.setFlag(4, false);
		this.setStatus((byte)0);
		MainGameCanvas.battleTick = 0;
	}
	final public void applyBoost(int n) {
		if (MainGameCanvas.getGame().billing.isThresholdReached(2, n + 1)) {
			this.boostLevel = n + 1;
		}
	}

	final public void update() {
		// Released actors (no animation) and undrawn ones (flag 16) skip the tick, touch tests
		// included.
		if (this.animation == null || this.hasFlag(16)) {
			return;
		}
		this.animate();
		// The sprite follows the position before the kind logic, so touches and strikes see this
		// tick's place.
		this.sprite.offsetX = this.posX;
		this.sprite.offsetY = this.posY;
		switch (this.kind) {
			case KIND_HERO: {
				this.updateHero();
				break;
			}
			case KIND_ENEMY:
			case KIND_BOSS: {
				this.updateEnemy();
				break;
			}
			case KIND_NPC: {
				if (this.talking && MainGameCanvas.dialogDone) {
					this.talking = false;
					MainGameCanvas.clearDialog();
				}
				break;
			}
			case KIND_EXIT:
			case KIND_LAST_EXIT: {
				if (MainGameCanvas.battleOver && MainGameCanvas.allEnemiesDead() && this.touches(player)) {
					this.leaveStage();
				}
				break;
			}
			case KIND_STONE: {
				if (this.touches(player)) {
					// Adds a third of maxEnergy up to the cap. With maxEnergy 300, energy 250
					// becomes 300, not 350.
					player.energy = Math.min(player.energy + player.maxEnergy / 3, player.maxEnergy);
					this.setFlag(64, true);
				}
				break;
			}
		}
		this.centerY = this.posY;
		this.hitBox = this.sprite.getCoordsB(this.facingLeft);
	}
	private void updateHero() {
		// Zeroed every tick; set to STEP only when a move succeeds.
		this.velocityX = 0;
		this.velocityY = 0;
		if (this.hasFlag(4)) {
			// Down: once updateGame has slowed for 20 ticks, the revive item is offered
			if (MainGameCanvas.battleTick == 20) {
				MainGameCanvas.getGame().billing.select(4, false);
			}
			return;
		}
		if (this.hp <= 0) {
			this.setFlag(4, true);
			this.setAnim(3, true, false);
			return;
		}
		// While the blow (animation 2) plays, the hero neither moves nor acts.
		if (this.getAnimState() == 2 && !this.animDone) {
			return;
		}
		int dx = 0;
		int dy = 0;
		// Left wins over right and up over down when both are held.
		if (GameCanvas.isKeyDown(1)) {
			dx = -STEP;
		}
		else if (GameCanvas.isKeyDown(2)) {
			dx = STEP;
		}
		if (GameCanvas.isKeyDown(4)) {
			dy = -STEP;
		}
		else if (GameCanvas.isKeyDown(8)) {
			dy = STEP;
		}
		if (dx != 0) {
			this.facingLeft = dx < 0;
		}
		// Each axis is tried on its own, so a wall on one axis still lets the hero slide along the
		// other.
		if (this.moveBy(dx, 0)) {
			this.velocityX = STEP;
		}
		if (this.moveBy(0, dy)) {
			this.velocityY = STEP;
		}
		this.setAnim(dx != 0 || dy != 0 ? 1 : 0, false, true);
		// Fire talks to a touching NPC first and strikes only when there is none.
		if (GameCanvas.isKeyPressed(16)) {
			final Actor npc = this.findTouching(KIND_NPC);
			if (npc != null) {
				npc.talking = true;
				MainGameCanvas.showDialog(MainGameCanvas.scriptLines[npc.param(0)], MainGameCanvas.scriptLines[npc.param(1)]);
				return;
			}
			this.setAnim(2, true, false);
			for (int i = 0; i < MainGameCanvas.enemyList.size; ++i) {
				final Actor enemy = (Actor)MainGameCanvas.enemyList.get(i);
				if (enemy.hp > 0 && this.strikes(enemy)) {
					// Boost 0 deals 10, boost 1 deals 20. Each enemy hit adds 10 energy, up to
					// maxEnergy.
					enemy.hurt(ATTACK * (1 + this.boostLevel));
					this.energy = Math.min(this.energy + ATTACK, this.maxEnergy);
				}
			}
			return;
		}
		// 7 时空爆裂 half a bar, 9 吞噬之轮 a quarter, 0 地爆天星 a whole bar: each hurts every enemy on screen
		final int bar = this.maxEnergy / 3;
		int cost = 0;
		if (GameCanvas.isKeyPressed(0x4000)) {
			cost = bar / 2;
		}
		else if (GameCanvas.isKeyPressed(0x8000)) {
			cost = bar / 4;
		}
		else if (GameCanvas.isKeyPressed(0x10000)) {
			cost = bar;
		}
		// No key means cost 0. Too little energy spends nothing and hurts nobody.
		if (cost == 0 || this.energy < cost) {
			return;
		}
		this.energy -= cost;
		final int viewX = MainGameCanvas.camera.getX();
		final int viewY = MainGameCanvas.camera.getY();
		for (int i = 0; i < MainGameCanvas.enemyList.size; ++i) {
			final Actor enemy = (Actor)MainGameCanvas.enemyList.get(i);
			// The view is 176 by 208 from the camera, tested on the enemy's position only. Damage
			// equals the energy spent.
			if (enemy.posX >= viewX && enemy.posX < viewX + 176 && enemy.posY >= viewY && enemy.posY < viewY + 208) {
				enemy.hurt(cost);
			}
		}
	}
	private void updateEnemy() {
		if (this.hasFlag(4)) {
			return;
		}
		if (this.hp <= 0) {
			// Down: it lies there and drops an energy stone
			this.setFlag(4, true);
			this.setAnim(3, true, false);
			// The stone is placed where the enemy fell.
			final Actor stone = MainGameCanvas.spawnActor(MainGameCanvas.itemIds[0], 0);
			stone.posX = this.posX;
			stone.posY = this.posY;
			return;
		}
		// Counts down every tick, even during its own blow.
		if (this.cooldown > 0) {
			--this.cooldown;
		}
		if (this.getAnimState() == 2 && !this.animDone) {
			return;
		}
		final int dx = player.posX - this.posX;
		final int dy = player.posY - this.posY;
		// Idles while the hero is down or more than 64 pixels off on either axis.
		if (player.hasFlag(4) || Math.abs(dx) > NEAR || Math.abs(dy) > NEAR) {
			this.setAnim(0, false, true);
			return;
		}
		this.facingLeft = dx < 0;
		if (this.cooldown == 0 && this.strikes(player)) {
			this.setAnim(2, true, false);
			// A boss deals 20 and others 10, then waits 30 ticks before the next blow.
			player.hurt(this.isBoss ? ATTACK * 2 : ATTACK);
			this.cooldown = HIT_PAUSE;
			return;
		}
		// Closes in until within 12 pixels horizontally and 2 vertically.
		if (Math.abs(dx) > 12) {
			this.moveBy(dx < 0 ? -ENEMY_STEP : ENEMY_STEP, 0);
		}
		if (Math.abs(dy) > 2) {
			this.moveBy(0, dy < 0 ? -ENEMY_STEP : ENEMY_STEP);
		}
		this.setAnim(1, false, true);
	}
	// Once: updateGame sets battleOver again each tick while all enemies are down
	private void leaveStage() {
		MainGameCanvas.battleOver = false;
		this.setFlag(64, true);
		if (this.kind == KIND_LAST_EXIT) {
			// param(2) indexes the credits text, wrapped to the 176-pixel screen width. It starts
			// scrolling from y 208, the bottom edge.
			MainGameCanvas.creditLines = TextUtil.wrapText(MainGameCanvas.scriptLines[this.param(2)], MainGameCanvas.textFont, 176, '^');
			MainGameCanvas.creditHeight = MainGameCanvas.creditLines.length * MainGameCanvas.lineHeight;
			MainGameCanvas.creditScrollY = 208;
			MainGameCanvas.creditPauseTimer = 0;
			MainGameCanvas.creditsBlack = true;
			MainGameCanvas.creditsActive = true;
			MainGameCanvas.getGame().showEnding = true;
			return;
		}
		// Copied so the next stage's hero reset takes these stats up.
		MainGameCanvas.heroLevel = player.level;
		MainGameCanvas.heroHp = player.hp;
		MainGameCanvas.heroEnergy = player.energy;
		MainGameCanvas.heroMaxHp = player.maxHp;
		MainGameCanvas.heroMaxEnergy = player.maxEnergy;
		// The first three params go as integers and the fourth as a flag (nonzero is true).
		MainGameCanvas.getGame().setState(22, 4, new Object[] { new Integer(this.param(0)), new Integer(this.param(1)), new Integer(this.param(2)), new Boolean(this.param(3) != 0) });
	}
	// The story gate opens only where item 1 is bought, else it offers the purchase
	private void openGate() {
		if (MainGameCanvas.getGame().billing.isThresholdReached(1, 1)) {
			this.setFlag(64, true);
		}
		else {
			MainGameCanvas.getGame().billing.select(1, false);
		}
	}
	/**
	 * Tries the moved box before committing. False when there is no motion or the move is blocked;
	 * the sprite ends at the actual position either way.
	 */
	private boolean moveBy(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return false;
		}
		this.sprite.offsetX = this.posX + dx;
		this.sprite.offsetY = this.posY + dy;
		final short[] box = this.sprite.getCoordsB(this.facingLeft);
		// The box must stay inside the map with no corner on a wall. Right and bottom edges are
		// exclusive, hence the -1.
		boolean blocked = box[0] < 0 || box[1] < 0 || box[2] > MainGameCanvas.mapPixelW || box[3] > MainGameCanvas.mapPixelH
				|| isWall(box[0], box[1]) || isWall(box[2] - 1, box[1]) || isWall(box[0], box[3] - 1) || isWall(box[2] - 1, box[3] - 1);
		// A touching gate blocks the hero and asks again on every move into it.
		if (!blocked && this.kind == KIND_HERO) {
			final Actor gate = this.findTouching(KIND_GATE);
			if (gate != null) {
				blocked = true;
				gate.openGate();
			}
		}
		if (!blocked) {
			this.posX += dx;
			this.posY += dy;
		}
		this.sprite.offsetX = this.posX;
		this.sprite.offsetY = this.posY;
		return !blocked;
	}
	private static boolean isWall(int x, int y) {
		// A point is wall wherever tileIndexAt with argument 2 finds a tile index of 0 or more.
		return MainGameCanvas.tileIndexAt(x, y, 2, false, false) >= 0;
	}
	private Actor findTouching(int kind) {
		for (int i = 0; i < MainGameCanvas.actorTotal; ++i) {
			final Actor other = MainGameCanvas.actors[i];
			// The first match in actor order, among loaded actors that are not down.
			if (other.kind == kind && other.animation != null && !other.hasFlag(4) && this.touches(other)) {
				return other;
			}
		}
		return null;
	}
	// Body boxes meet
	private boolean touches(Actor other) {
		final short[] box = other.sprite.getCoordsB(other.facingLeft);
		final short[] own = this.sprite.getCoordsB(this.facingLeft);
		return this.sprite.intersects(own[0], own[1], own[2], own[3], box[0], box[1], box[2], box[3]);
	}
	// The attack box of the first frame of animation 2 meets the other's body box
	private boolean strikes(Actor other) {
		final int frame = this.animation.getAnimFrame(2, 0);
		final short[] box = other.sprite.getCoordsB(other.facingLeft);
		return this.sprite.intersects(this.posX + this.animation.getOffsetA(frame, 0, this.facingLeft), this.posY + this.animation.getOffsetA(frame, 1, this.facingLeft),
				this.posX + this.animation.getOffsetA(frame, 2, this.facingLeft), this.posY + this.animation.getOffsetA(frame, 3, this.facingLeft), box[0], box[1], box[2], box[3]);
	}
	private void hurt(int damage) {
		// hp never goes below 0: hp 5 hit for 10 leaves 0.
		this.hp = this.hp > damage ? this.hp - damage : 0;
	}
	private int param(int n) {
		// Four params per actor, stored back to back.
		return MainGameCanvas.actorParams[this.index * 4 + n];
	}

	public int index = -1;
	public int spriteId;
	private int kind;
	public AnimationData animation;
	public Image[] frames;
	private Sprite sprite = new Sprite();
	public boolean animDone;
	private int flags;
	public int posX;
	public int posY;
	public int centerY;
	public int depthScale = 1;
	public short[] hitBox = new short[4];
	public int velocityX;
	public int velocityY;
	public int phaseX;
	public int phaseY;
	public int hp;
	public int maxHp;
	public int energy;
	public int maxEnergy;
	public int level;
	public int boostLevel;
	public boolean isBoss;
	private boolean facingLeft;
	private int cooldown;
	private boolean talking;
}
