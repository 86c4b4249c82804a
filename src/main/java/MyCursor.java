/*
 * Walks up the component parents to the enclosing Frame and switches its cursor between wait and
 * default around each fetch; with no Frame found, both calls do nothing.
 */
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;

public class MyCursor {

	private Object m_Frame=null;
	
	//Constructor
	public MyCursor(Object aux_Frame){
		
		m_Frame=aux_Frame;
		
		while (!(m_Frame instanceof Frame) && (m_Frame!=null)){
			m_Frame=((Component)m_Frame).getParent();
		}
	}	
	
	public void WaitCursor(){
	  if (m_Frame != null){
		((Frame)m_Frame).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));		  
	  }
	}
	
	public void DefaultCursor(){
	  if (m_Frame!=null){	
		((Frame)m_Frame).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	  }
	}	
}
