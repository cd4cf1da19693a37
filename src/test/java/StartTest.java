import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunReachesMainMenu() {
        Host host = Host.start();
        host.until(2, 400);
        host.press(Host.SELECT);
        host.until(6, 20);
        host.press(Host.SELECT);
        host.until(34, 20);
        host.press(Host.SELECT);
        host.press(Host.SELECT);
        host.until(8, 20);
        assertEquals(8, host.canvas.screenId);
    }
}
