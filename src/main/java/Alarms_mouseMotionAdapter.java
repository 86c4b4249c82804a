/*
 * Forwards mouse movement over the alarm list to Alarms.mouseMoved, which resets the idle clock.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class Alarms_mouseMotionAdapter extends MouseMotionAdapter {
    Alarms adaptee;

	Alarms_mouseMotionAdapter(Alarms adaptee) {
        this.adaptee = adaptee;
    }

	public void mouseMoved(MouseEvent e) {
        adaptee.mouseMoved(e);
    }
}
