package unnamed;

import game.DOGMIDlet;
import game.Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	// unit steps of the facing directions 1 down, 2 left, 3 up, 4 right
	private static final int[] DX = {0, 0, -1, 0, 1};
	private static final int[] DY = {0, 1, 0, -1, 0};

	public int kind, type;
	public int x, y;
	public int width, height;
	public int step;
	public boolean active;
	public byte dir;
	public byte moveDir;
	public byte mode;
	// position in frameIds of the frame shown
	public int frameCursor;
	// updates since the last setState
	public long timer;
	public int variant;
	public Frame[] frames;
	public int frameIndex;
	public int[] frameIds;
	public Pose[] sets;
	public int[] boxCounts;
	public Box[][] boxes;
	public Image sheet;
	public byte[] dirs;
	public int[] legs;
	public int legIndex, legProgress;

	public Sprite(int kind, int type, int id)
	{
		this.kind = kind;
		this.type = type;
		SpriteSet set = Game.getCachedFile("/spr/" + kind);
		frames = set.frames;
		sets = set.poses;
		boxCounts = set.boxCounts;
		boxes = set.boxes;
		sheet = Game.getCachedImage("/spr/" + kind + ".png");
		width = set.width;
		height = set.height;
		// The player (type 0) moves 4 a step and every other type 2.
		step = type == 0 ? 4 : 2;
		dir = 1;
		// Type 3 starts inactive.
		active = type != 3;
		setState((byte) 0);
	}

	/**
	 * Enters a mode and restarts its animation: modes 0 to 3 have one pose a direction
	 * (pose mode*4+dir-1), the other modes show the pose of the direction.
	 */
	public void setState(byte s)
	{
		mode = s;
		timer = 0;
		frameCursor = 0;
		int pose = s * 4 + dir - 1;
		// dir runs 1 to 4, so dir - 1 indexes the first four poses; mode 2 facing left (dir 2)
		// picks pose 9.
		frameIds = sets[s < 4 && pose < sets.length ? pose : dir - 1].ids;
		frameIndex = frameIds[0];
		// Entering a bite (mode 2 or 4) clears the flag while the boss still fights, so each bite
		// can take one hp.
		if (type == 0 && (s == 2 || s == 4) && !Game.bossDefeated)
			Game.bossHitThisFrame = false;
	}

	public void update()
	{
		Sprite player = Game.playerSprite;
		// The timer counts before the switch, so the first update after setState sees timer 1.
		timer++;
		switch (type)
		{
		case 0:
			if (Game.bossDefeated)
			{
				// the slow motion of the boss's fall, then the victory
				if (mode != 6)
					setState((byte) 6);
				else if (timer > 15)
				{
					Game.frameDelay = 70;
					Game.loadVictory();
				}
			}
			else if (!active)
			{
				// The respawnPending guard takes one life per death, not one per update after the
				// 15th.
				if (timer > 15 && !Game.respawnPending)
				{
					Game.lifeCount--;
					Game.respawnPending = true;
				}
			}
			else
			{
				boolean held = Game.checkSpikeHit();
				// Steering works only standing or walking and never while a trap holds the player.
				if (mode <= 1 && !held && (GameScreen.upHeld || GameScreen.downHeld || GameScreen.leftHeld || GameScreen.rightHeld))
					DOGMIDlet.game.steerPlayer(1);
				if (mode == 2)
					Game.checkHits(x + DX[dir] * width, y + DY[dir] * height, width, height);
				// A bite or mode 4 ends after 5 updates.
				if ((mode == 2 || mode == 4) && timer > 4)
					setState((byte) 0);
			}
			break;
		case 2:
			if (mode == 0 && Game.playerHitsRect(x, y, width, height))
			{
				setState((byte) 1);
				// Each bone gives 10 points; the score never passes 100.
				Game.score = Math.min(100, Game.score + 10);
			}
			else if (mode != 0)
			{
				y -= 2;
				if (timer > 8)
					active = false;
			}
			break;
		case 3:
			if (kind == 9)
			{
				// Kind 9 flies 6 an update and strikes wherever it passes.
				x += DX[dir] * 6;
				y += DY[dir] * 6;
				Game.checkHits(x, y, width, height);
			}
			if (timer > 10)
				active = false;
			break;
		case 6:
		case 13:
			// Mode 5 is the knock-back: 4 an update in dir, gone after 7 updates.
			if (mode == 5)
			{
				// knocked back, then gone
				x += DX[dir] * 4;
				y += DY[dir] * 4;
				if (timer > 6)
					active = false;
				break;
			}
			if (legs != null)
				Game.stepSprite(this, dir, 1, step);
			if (Game.playerHitsRect(x, y, width, height))
				hurtPlayer();
			if (type == 13 && Game.bossHp == 2)
			{
				// the aim follows the player, stops, then strikes where it stands
				Game.aimFollowing = (timer & 63) < 48;
				// Over each 64 updates the aim follows for 48, rests for 15 and strikes at count
				// 63.
				if ((timer & 63) == 63 && Game.isNear(Game.aimX + Game.aimImage.getWidth(), Game.aimY + Game.aimImage.getHeight() / 6, player.x + player.width / 2, player.y + player.height / 2))
					hurtPlayer();
			}
			break;
		case 7:
			// Modes below 4 move left, the others right, at 4 plus variant; the sprite ends once
			// 40 past the screen edge.
			x += mode < 4 ? -4 - variant : 4 + variant;
			if (mode < 4 ? x + Game.scrollX + width < -40 : x + Game.scrollX > Game.screenW + 40)
				active = false;
			break;
		case 12:
			// The trigger rect is widened by the player's step on every side.
			if (mode == 0 && legs != null && Game.playerHitsRect(x - player.step, y - player.step, width + 2 * player.step, height + 2 * player.step))
			{
				setState((byte) 1);
				Game.screenShake = true;
			}
			if (mode == 1)
				Game.stepSprite(this, dir, 1, step);
			break;
		default:
			break;
		}
	}

	private static void hurtPlayer()
	{
		Sprite player = Game.playerSprite;
		// Without this guard a second touch would restart the defeat pose.
		if (player.active)
		{
			player.active = false;
			player.setState((byte) 5);
		}
	}

	public void tick()
	{
		// The animation loops back to the first frame id after the last.
		frameCursor = (frameCursor + 1) % frameIds.length;
		frameIndex = frameIds[frameCursor];
	}

	public void reset()
	{
		x = 0;
		y = 0;
	}

	public void draw(Graphics g, int offX, int offY)
	{
		Frame f = frames[frameIndex];
		for (int k = 0; k < f.count; k++)
		{
			int group = f.groups[k];
			// A box index past its group's count ends the drawing of this frame; only group 0 is
			// drawn.
			if (f.boxIndexes[k] >= boxCounts[group])
				break;
			Box b = boxes[group][f.boxIndexes[k]];
			if (group == 0)
				GameScreen.drawImageRegion(g, sheet, b.x, b.y, b.w, b.h, f.transforms[k], x + offX + f.offsetX[k], y + offY + f.offsetY[k], 20);
		}
	}

	/** The under-layer: the shadow at the sprite's feet */
	public void drawShadow(Graphics g, int offX, int offY)
	{
		g.drawImage(Game.shadowImage, x + offX + width / 2, y + offY + height, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** Starts a step of the camera's direction dirB: the sprite faces and moves the other way */
	public void beginMove(int dirB)
	{
		// Maps dirB to its opposite: 1 to 3, 2 to 4, 3 to 1, 4 to 2.
		byte d = (byte) ((dirB + 1) % 4 + 1);
		moveDir = d;
		// Restarting only on a change in mode or facing keeps the walk animation running through
		// steps.
		if (mode != 1 || dir != d)
		{
			dir = d;
			setState((byte) 1);
		}
	}

	/** The camera scrolled by step in dirB: the world position follows, the screen position stays */
	public void slideHook(int dirB)
	{
		// With dirB 4 and step 2, x drops by 2.
		x -= DX[dirB] * step;
		y -= DY[dirB] * step;
	}

	/** Moves by step in dirB and keeps the screen position inside the rectangle */
	public void clampMove(int dirB, int minX, int minY, int maxX, int maxY)
	{
		slideHook(dirB);
		// The screen position (x + scrollX) is held to minX..maxX - width; where the two cross,
		// minX wins.
		x = Math.max(minX, Math.min(maxX - width, x + Game.scrollX)) - Game.scrollX;
		y = Math.max(minY, Math.min(maxY - height, y + Game.scrollY)) - Game.scrollY;
	}

	public void turn(int dirA)
	{
		dir = (byte) dirA;
		// Re-entering the same mode picks the pose of the new facing and restarts it.
		setState(mode);
	}

	public boolean overlaps(int x, int y, int w, int h)
	{
		return overlapsAttack(x, y, w, h, 0, 0, width, height);
	}

	public boolean overlapsAttack(int x, int y, int w, int h, int bx, int by, int bw, int bh)
	{
		bx += this.x;
		by += this.y;
		// The comparisons are strict, so rects that only share an edge do not overlap.
		return x < bx + bw && x + w > bx && y < by + bh && y + h > by;
	}
}
