import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    @BeforeClass
    public static void startPhone()
    {
        Phone.start();
    }

    @Test
    public void job01StartAsksForSound()
    {
        Phone.waitFor("the sound question", () -> GameCanvas.dialogOpen);
        assertEquals(9, GameCanvas.dialogId);
        Phone.settle();
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(1, GameCanvas.options[0]);
    }
}
