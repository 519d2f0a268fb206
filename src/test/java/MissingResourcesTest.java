/*
 * Missing resources must not throw: an absent image loads as null, and an absent scene leaves
 * loaded false.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MissingResourcesTest {

    @Test
    public void missingImagesAndScenesLoadAsNothingInsteadOfFailing() {
        assertNull(new RspImageLoader().loadImage("Missing.png"));
        assertFalse(new SceneLoader("missing").loaded);
    }
}
