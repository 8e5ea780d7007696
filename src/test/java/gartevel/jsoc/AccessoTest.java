package gartevel.jsoc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccessoTest extends Ospite {

    @Test
    public void accessoApreHome() {
        membro("Mario", "normale");
        Home h = accedi("mario", PASSWORD);
        assertEquals("Mario", testoDi(h, R.id.tvBtnNome_home));
    }
}
