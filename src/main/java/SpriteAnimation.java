/*
 * Tracks where an animation on a Sprite is in its playback (sequence, frame, tick) and draws it at
 * a fixed origin. advance is called once per update to step ticks and frames, draw renders the
 * current state, and isFinished reports when the last frame has run its full duration. A negative
 * tick stops advance and makes draw use sequence or frame directly as a frame or anchor number.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteAnimation
{
    int originX;
    int originY;
    public Sprite sprite;
    int sequence;
    int frame;
    int tick;
    int[] bounds;

    SpriteAnimation()
    {
        bounds = new int[4];
    }

    SpriteAnimation(Sprite sprite, int originX, int originY)
    {
        this.originX = originX;
        this.originY = originY;
        this.sprite = sprite;

        bounds = new int[4];
    }

    final void setSprite(Sprite sprite)
    {
        this.sprite = sprite;
        sequence = 0;
        frame = 0;
        tick = 0;
    }

    /**
     * Resets to frame 0 only when the sequence changes, so calling it on every update with the
     * same value does not freeze playback.
     */
    final void setSequence(int sequence)
    {
        if(sequence != this.sequence)
        {
            this.sequence = sequence;
            frame = 0;
            tick = 0;
        }
    }

    /**
     * True on the last frame once tick reaches the frame's duration minus one, or at once if that
     * duration is 0; e.g. a duration of 3 finishes at tick 2.
     */
    final boolean isFinished()
    {
        if(frame != sprite.getSequenceLength(sequence) - 1)
        {
            return false;
        }
        
        int dur;
        if((dur = sprite.getElementDuration(sequence, frame)) != 0 && tick < dur - 1)
        {
            return false;
        }
        return true;
    }

    final void draw(Graphics graphics)
    {
        if(sprite != null)
        {
            if(tick >= 0)
            {
                sprite.drawSequenceElement(graphics, sequence, frame, originX, originY, 0, 0, 0);
                return;
            }

            if(sequence >= 0)
            {
                sprite.drawFrame(graphics, sequence, originX, originY, 0);
                return;
            }

            if(frame >= 0)
            {
                sprite.drawAnchor(graphics, frame, originX, originY, 0, 0, 0);
            }
        }
    }

    /**
     * The value from getElementDuration is used as a tick count; 0 holds the frame forever.
     * Otherwise, with a value of 2 the frame steps on every second call and wraps to 0 after the
     * last frame.
     */
    final void advance()
    {
        if(sprite != null)
        {
            if(tick < 0)
            {
                return;
            }
            int dur;
            if((dur = sprite.getElementDuration(sequence, frame)) != 0)
            {
                tick++;
                if(dur <= tick)
                {
                    tick = 0;
                    frame++;
                    if(frame >= sprite.getSequenceLength(sequence))
                    {
                        frame = 0;
                    }
                }
            }
        }
    }

    final void setPalette(int palette)
    {
        sprite.setCurrentPalette(palette);
    }
}
