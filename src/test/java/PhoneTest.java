import org.junit.After;

/** A test that starts the game in the emulator first and ends it afterwards. */
abstract class PhoneTest {
    Phone phone = Phone.start();

    @After
    public void stop() {
        phone.stop();
    }
}
