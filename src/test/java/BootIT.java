import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class BootIT {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null)
            phone.stop();
    }

    /** Job 1 begins: the MIDlet starts through GloftTER4 and runs the boot screen. */
    @Test
    public void startsOnTheBootScreen() {
        phone = Phone.start();
        phone.frames(2);
        assertEquals(0, phone.screen());
    }
}
