/*
 * Applet that polls a server script every ten seconds and shows the alarm lines it returns in a
 * list. A background thread does the polling; start, stop and destroy resume, suspend or end it
 * through the shared timer and threadSuspended fields. Mouse movement over the list resets an idle
 * clock, and after thirty idle minutes the applet opens the index page.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Alarms extends Applet implements Runnable {
	
	// Declaraciones de las variables generales
	private Languages Idiomas = new Languages();
	/**
	 * Language selector from the LANG parameter; only the values 3 and 4 change how alarm lines
	 * are converted before display.
	 */
	private int iIdioma=1;

	private final int DELAY_TIME=10000;
	private final String CGINAME = "alarms.cgi";
	private final String cgipathUrl = "cgi-bin/";

	private Thread timer=null;
    private Image imageBuffer;
    private Graphics gc;
	private Dimension imageSize;

	Image bgImage = null;

	private MyCursor MouseCursor;

	private boolean boArrancar = false;
	private boolean  threadSuspended=false;

	/**
	 * Checksum of the list last shown; sent as the query string and compared with the returned CRC
	 * line, so an unchanged reply leaves the list untouched.
	 */
	private String sgCRC = "0";

	private InputStream is;
	List AlarmList = new List(20, false);


	/**
	 * Time of the last mouse movement, or of construction; static, so it is shared by every
	 * instance of the class.
	 */
	private static long lStartTime;

	//Construct the applet
	public Alarms() {
		lStartTime=System.currentTimeMillis();

	}
	//Initialize the applet
	public void init() {
        try{
    		MouseCursor=new MyCursor(getParent());
    		MediaTracker mt = new MediaTracker(this);
    		bgImage = getImage(new URL(getDocumentBase(),"Images/rightImage.jpg"));
    		mt.addImage(bgImage,0);
    		// Blocks until the background image is loaded, so paint can tile with its real size.
    		mt.waitForAll();
            jbInit();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	//Component initialization
	private void jbInit() throws Exception {

		// A non-numeric LANG throws NumberFormatException, which init catches, leaving the list
		// unadded and boArrancar false.
		iIdioma=getIntParam("LANG", iIdioma);
		this.setBackground(SystemColor.textHighlight);
		this.setLayout(null);
		boArrancar=false;

		AlarmList.setBackground(Color.black);
		AlarmList.setFont(new Font("Monospaced", Font.BOLD, 12));
		AlarmList.setForeground(Color.orange);
		AlarmList.setBounds(new Rectangle(12, 19, 574, 316));
		AlarmList.removeAll();
		AlarmList.addMouseMotionListener(new Alarms_mouseMotionAdapter(this));

		// The first fetch runs synchronously here, before the list is added and before the thread
		// may fetch.
		getAlarms();

		boArrancar=true;

	    this.invalidate();
		this.add(AlarmList);
	}

	//Get Applet information
	public String getAppletInfo(){
		return "Applet Information";
	}

	//Get parameter info
	public String[][] getParameterInfo() {
		return new String[0][0];
	}


	// Este es el metodo del thread que está continuamente actualizando los datos
	public void run() {
		boolean bDoLayout=true;
		long lUptime=System.currentTimeMillis();

		while (timer != null) {
			if (boArrancar==true){
				try {
					synchronized (this) {
						while (threadSuspended)
							wait();
				    }
					lUptime=System.currentTimeMillis();
					// 60000*30 is 1,800,000 ms; mouseMoved resets lStartTime, so only thirty
					// minutes without movement triggers this.
					if ((lUptime-lStartTime)>(60000*30)){ // Media hora de inactividad
						gotoIndex();
						return;
					}

					getAlarms();

					// Layout is forced once after the first sleep and again after any interrupted
					// sleep, since the catch sets bDoLayout back to true.
					Thread.sleep(DELAY_TIME);
					if (bDoLayout){
						bDoLayout=false;
						this.doLayout();
					}
					repaint();

				} catch(InterruptedException e) {
					bDoLayout = true;
				}
			}
			else{
                // If initialization never finished, the thread ends itself: clearing timer makes
                // the while condition fail.
                Thread thread = this.timer;
                this.timer=null;
                thread.interrupt();
			}

		}//fin while
	}


	//Start the applet
	public void start() {
        if (timer == null) {
            timer = new Thread(this);
            timer.start();
        } 
		else{
	           synchronized(this){	// Si está parado lo vuelve a poner en marcha
	               threadSuspended = false;
	               notify();
	           }
        }
        super.start();
    }


	//Stop the applet
	public void stop() {
		if (timer!=null){
			synchronized(this){
				// Only a flag; run notices it at the top of its next iteration, up to ten seconds
				// later, and waits there until start notifies.
				threadSuspended=true;
			}
		}
		super.stop();
	}


	//Destroy the applet
	public void destroy() {
		if (timer!=null){
    		Thread thread = this.timer;
            // Para hacer la llamad al thread interrupt()
    	    this.timer=null;
            thread.interrupt();
		}
		CloseInputStream();
		super.destroy();
	}


    /**
     * Overrides update to draw here without repainting the background
     * @param g The graphics context
     */
    public void update(Graphics g){
		// Skips the default background clear, so each repaint draws the tiles straight over the
		// previous frame.
		paint(g);
    }

	//Paint the applet
	public void paint(Graphics g){

		// A missing or unloaded image reports a size of -1, which the tiling loops cannot step by.
		if (bgImage!=null && bgImage.getWidth(null)>0 && bgImage.getHeight(null)>0) {
			int x, y;
			for (y=0;y<getSize().height;y+=bgImage.getHeight(null)) {
			for (x=0;x<getSize().width;x+=bgImage.getWidth(null)) {
				g.drawImage(bgImage,x,y,this);
			}
			}
		}
		else{
			g.clearRect(0,0,this.getSize().width,this.getSize().height);
		}
	}

    /**
     * Gets an int parameter
     * @param name The parameter name
     * @param defaultValue The parameter default value
     * @return The parameter value
     */
    private int getIntParam(String name, int defaultValue){
		String s = getParameter(name);
		if (s!=null){
			defaultValue = Integer.parseInt(s);
		}
		return defaultValue;
    }

	/* Carga el index */
	private void gotoIndex() {
		boArrancar=false;
		try {
			URL url=new URL(getDocumentBase(),"index.html");
			this.getAppletContext().showDocument(url);
		} catch (IOException ex) {
			super.destroy();
		}
	}

	/* Para hacer lo del alarms.cgi */
	private void getAlarms()
	{
		int m;
		String s="";

		boolean bReadOk=false;
		String sCRCAux="";

  		// Cursor de espera
		MouseCursor.WaitCursor();

		try
		{
			URL url = new URL(getDocumentBase(), cgipathUrl+CGINAME+"?"+sgCRC);
			URLConnection urlc = url.openConnection();
			//streamreading begins:
		    is = urlc.getInputStream();
		    while ((m = is.read()) != -1)
			{
		    	s="";
		    	s+=(char)m;
				// Builds one line up to a newline (byte 10) or end of stream, one byte per char,
				// so only single-byte text comes through unchanged.
				while((m=is.read())!=10 && m!=-1)
				{
					s+=(char)m;
				}
				// Drops the last character before the newline, such as a carriage return; a
				// one-character line becomes empty.
				s=s.substring(0, s.length()-1);

				if (s.indexOf("CRC")!=-1){
					// Skips "CRC" and one separator character, so "CRC 1234" yields "1234".
					sCRCAux=s.substring(s.indexOf("CRC")+4).trim();
					if (sCRCAux.equals(sgCRC)){
						break; // El CRC de la CPU es igual que el local, no hago nada en este estado
					}
					else{
						// A new checksum clears the list, and the lines that follow refill it; it is
						// kept only once they have all arrived, so a cut reply is fetched again.
						AlarmList.removeAll();
					}
				}
				else{
					if (iIdioma==3){
						// Each line is inserted at index 0, so the last line read is shown first.
						AlarmList.add(Idiomas.DameStringUnicode(s),0);
					}
					else if (iIdioma==4){
						AlarmList.add(Idiomas.DameStringUnicodeFromST7920(s),0);
					}
					else{
						AlarmList.add(s,0);
					}
				}
				bReadOk=true;
			}
			if (!sCRCAux.equals(""))
				sgCRC=sCRCAux; // Guardo el CRC

			MouseCursor.DefaultCursor();

			CloseInputStream();

		}
		catch (Exception e1)
		{
			// Cursor default
			MouseCursor.DefaultCursor();
			CloseInputStream();
		}
	}

	private void CloseInputStream(){
		try{
			if (is!=null)
				is.close();
		}
		catch (Exception e){
		}
	}

	void mouseMoved(MouseEvent e) {
		lStartTime=System.currentTimeMillis();
	}

}
