/*
 * Parses a big-endian binary sprite description from a byte array, reading it strictly in
 * sequence: box groups, then frames whose parts point at boxes, then the sprite size, then poses
 * as lists of ids. Any read error stops parsing and leaves the fields filled only up to that
 * point.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SpriteSet {

    public int groupCount;
    public int[] boxCounts;
    public Box[][] boxes;
    public int frameCount;
    public Frame[] frames;
    public int poseCount;
    public Pose[] poses;
    public int width;
    public int height;

    public SpriteSet() {
    }

    public SpriteSet(byte[] data) {
        try 
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Counts read with readByte are signed (-128..127), so the data must keep them within
            // 0..127; a negative count makes the array allocation throw and ends the parse.
            groupCount = dis.readByte();
            boxCounts = new int[groupCount];
            boxes = new Box[groupCount][];
            for (int i = 0; i < groupCount; i++)
            {
                // Each box takes six bytes: a short x, a short y, a byte w and a byte h.
                boxCounts[i] = dis.readShort();
                boxes[i] = new Box[boxCounts[i]];
                for (int j = 0; j < boxCounts[i]; j++)
                {
                    boxes[i][j] = new Box();
                    boxes[i][j].x = dis.readShort();
                    boxes[i][j].y = dis.readShort();
                    boxes[i][j].w = dis.readByte();
                    boxes[i][j].h = dis.readByte();
                }
            }
            frameCount = dis.readShort();
            frames = new Frame[frameCount];
            for (int i = 0; i < frameCount; i++)
            {
                // Each part takes six bytes: a byte group, a short box index, a byte transform and
                // two byte offsets.
                frames[i] = new Frame(dis.readByte());
                Frame s = frames[i];
                for (int j = 0; j < s.count; j++)
                {
                    s.groups[j] = dis.readByte();
                    s.boxIndexes[j] = dis.readShort();
                    s.transforms[j] = dis.readByte();
                    s.offsetX[j] = dis.readByte();
                    s.offsetY[j] = dis.readByte();
                }

                // The hit box is stored only when this flag is set, but the attack box's four
                // bytes are always present.
                s.hasHitBox = dis.readBoolean();
                if (s.hasHitBox)
                {
                    s.hitBox.x = dis.readByte();
                    s.hitBox.y = dis.readByte();
                    s.hitBox.w = dis.readByte();
                    s.hitBox.h = dis.readByte();
                }
                s.attackBox.x = dis.readByte();
                s.attackBox.y = dis.readByte();
                s.attackBox.w = dis.readByte();
                s.attackBox.h = dis.readByte();
            }
            width = dis.readByte();
            height = dis.readByte();
            poseCount = dis.readShort();
            poses = new Pose[poseCount];
            for (int i = 0; i < poseCount; i++)
            {
                poses[i] = new Pose(dis.readByte());
                Pose p = poses[i];
                for (int j = 0; j < p.count; j++)
                {
                    p.ids[j] = dis.readShort();
                }
                // Each pose ends with a byte and a boolean that are read only to advance the
                // stream.
                dis.readByte();
                dis.readBoolean();
            }

            dis.close();
            bais.close();
        } catch (Exception e)
        {
            // Truncated or malformed data lands here, for example an EOFException from the
            // DataInputStream.
            e.printStackTrace();
        }
    }
}
