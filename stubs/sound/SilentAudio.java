/*
 * Stand-in for a sound card, for machines that have none (such as CI): a Java Sound mixer whose
 * output lines accept samples at their own real-time pace and drop them. It lets the emulator's
 * MIDI player open its synthesizer and play the game's tracks without a device. It is not part
 * of the MIDlet: the tests put it on their classpath, and so can a player with no sound card.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentAudio extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "Drops all samples", "1") {
    };
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);
    static final SilentMixer MIXER = new SilentMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO)
            throw new IllegalArgumentException("not this provider's mixer");
        return MIXER;
    }

    /** Behaviour shared by the mixer and its lines: open state and no controls or listeners. */
    abstract static class SilentLine implements Line {
        boolean open;

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are dropped, so unlike a Java Sound line this one never sends OPEN, CLOSE,
         * START or STOP events.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** Mixes any number of output lines in any format. */
    static final class SilentMixer extends SilentLine implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(OutputLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info))
                throw new IllegalArgumentException("only output lines");
            return new OutputLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Always empty, even while lines are open, whereas a Java Sound mixer lists its open
         * source lines.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** Takes samples as fast as a device would play them, then forgets them. */
    static final class OutputLine extends SilentLine implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private int bufferSize;
        private boolean running;
        private long frames;
        private long due;

        public Line.Info getLineInfo() {
            return LINE;
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : format.getFrameSize() * 4410;
            open();
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public int write(byte[] data, int offset, int length) {
            int count = length / format.getFrameSize();
            frames += count;
            long now = System.nanoTime();
            due = Math.max(due, now) + (long) (count * 1e9 / format.getFrameRate());
            try {
                Thread.sleep(Math.max(0, (due - now) / 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return count * format.getFrameSize();
        }

        /**
         * Returns at once, while a device line's drain blocks until queued data has played. Here
         * write already sleeps until each block's play time has passed.
         */
        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * Always reports the whole buffer as free, where a device line reports only the space not
         * yet filled.
         */
        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
