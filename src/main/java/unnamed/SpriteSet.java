package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SpriteSet {

    public int count;
    public int[] partCounts;
    public Box[][] boxes;
    public int spriteCount;
    public Sprite2[] sprites;
    public int poseCount;
    public Pose[] poses;
    public int paramD;
    public int paramE;

    public SpriteSet() {
    }

    public SpriteSet(byte[] data) {
        try 
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            count = dis.readByte();
            partCounts = new int[count];
            boxes = new Box[count][];
            for (int i = 0; i < count; i++)
            {
                partCounts[i] = dis.readShort();
                boxes[i] = new Box[partCounts[i]];
                for (int j = 0; j < partCounts[i]; j++)
                {
                    boxes[i][j] = new Box();
                    boxes[i][j].x = dis.readShort();
                    boxes[i][j].y = dis.readShort();
                    boxes[i][j].w = dis.readByte();
                    boxes[i][j].h = dis.readByte();
                }
            }
            spriteCount = dis.readShort();
            sprites = new Sprite2[spriteCount];
            for (int i = 0; i < spriteCount; i++)
            {
                int count2 = dis.readByte();
                sprites[i] = new Sprite2(count2);
                Sprite2 s = sprites[i];
                for (int j = 0; j < s.count; j++)
                {
                    s.ids[j] = dis.readByte();
                    s.offsetX[j] = dis.readShort();
                    s.offsetY[j] = dis.readByte();
                    s.widths[j] = dis.readByte();
                    s.heights[j] = dis.readByte();
                }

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
            paramD = dis.readByte();
            paramE = dis.readByte();
            poseCount = dis.readShort();
            poses = new Pose[poseCount];
            for (int i = 0; i < poseCount; i++)
            {
                int count2 = dis.readByte();
                poses[i] = new Pose(count2);
                Pose p = poses[i];
                for (int j = 0; j < p.count; j++)
                {
                    p.ids[j] = dis.readShort();
                }
                dis.readByte();
                dis.readBoolean();
            }

            dis.close();
            bais.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
