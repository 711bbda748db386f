import Kuka.util;

import com.dassault_systemes.DNBIgpOlpJavaBase.DNBIgpOlpUploaderTools.DNBIgpOlpUploadBaseClass;
import com.dassault_systemes.DNBIgpOlpJavaBase.DNBIgpOlpUploaderTools.DNBIgpOlpUploadEnumeratedTypes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class MotomanUploader extends DNBIgpOlpUploadBaseClass
{
	private static final int JOINT = 1; // value of m_targetType after a ///PULSE line
	private static final int CARTESIAN = 2; // value of m_targetType after a ///RECTAN line
	
	private static final int NumOfTools = 25;// size of the tool name table
	private static final int NumOfObjectProfiles = 26;// size of the user frame name table

	private static final String VERSION = "Example Corp. Motoman MRC Inform II Uploader Version 5 Release 19 SP4.\n";
	private static final String COPYRIGHT = "Copyright Example Corp. 1986-2008, All Rights Reserved.\n";
	
	private int m_targetType = 0;
	
	private int m_numCStatements = 0;
	// number of robot axes, rail axes, tool axes, workpiece positioner axes and Degree of Freedom
	private int m_numRobotAxes;
	private int m_numAuxAxes;	
	private int m_numExtAxes;	
	private int m_numWorkAxes;
	private int m_numDOF;
	// counters to name activities of specific type if no line comments were given:
	private int m_commentCounter = 1;
	private int m_rbtLangCounter = 1;
	private int m_delayCounter = 1;
	private int m_moveCounter = 1;
	private int m_spotWeldCounter = 1;
	private int m_spotDryCounter = 1;
	private int m_spotPickCounter = 1;	
	private int m_spotPlaceCounter = 1;	
	private int programCallCount = 0;
	private int robotCallNumber = 1;
	private int commentCount = 0;	
	private int jobCount = 0 ;
	private int arcStartCount = 1;
	private int arcEndCount = 1;
	// declarations for tool names and tool and uframe profile files
	private static boolean toolFileExists;
	private static boolean uframeFileExists;
	private int NumCircularMoves;	// 0 = not part of a circular path, 1 = first, 2 = via
	private boolean EndOfArmToolingFirst;
	public MotomanUploader(String[] theArgs) throws ParserConfigurationException
	{
		super(theArgs); 
		// tab-separated lists of tool names, home names and user frame names
		// The first element of the mounted tool list is the mounted tool
		String[] toolNames; 
		String[] homeNames;
		String[] uframeNames;
		// Positional arguments: index 6 holds the mounted tool, 7 the tool names, 9 the home names
		// and 11 the user frame names, each list tab-separated.
		m_mountedTool = theArgs[6];
		mountedTools = new ArrayList(1);
		// Slot 0 of mountedTools is always the mounted tool; "Tool.n" parameters below fill slots
		// from n upward.
		mountedTools.add(0,m_mountedTool);
		toolNames = theArgs[7].split("[\\t]+");
		homeNames = theArgs[9].split("[\\t]+");
		uframeNames = theArgs[11].split("[\\t]+");
		
		m_numRobotAxes = super.getNumberOfRobotAxes();
		m_numAuxAxes = super.getNumberOfRailAuxiliaryAxes();
		
		m_numExtAxes = super.getNumberOfToolAuxiliaryAxes();
		m_numWorkAxes = super.getNumberOfWorkpiecePositionerAuxiliaryAxes();
		
		m_numDOF = m_numRobotAxes+m_numAuxAxes+m_numExtAxes+m_numWorkAxes;
		// One mapping entry per rail axis and per tool-or-positioner axis, holding 1-based overall
		// axis numbers.
		m_bcAxisMapping = new int[m_numAuxAxes];
		m_ecAxisMapping = new int[m_numExtAxes+m_numWorkAxes];
		
		m_resolution = new double[m_numDOF];
		m_zeroOffset = new double[m_numDOF];
		

		m_currentTagPoint = new String("");
		m_currentToolNumber = 0;
		m_currentUframeNumber = 0;
		m_keywords = new Pattern[300];		
	    m_axisTypes = new String[m_numDOF];
	    // The array allocated just above is replaced by the one the base class returns, so its
	    // length follows the base class, not m_numDOF.
	    m_axisTypes = super.getAxisTypes();
	    m_listOfRobotTargets = new ArrayList(5);
	    m_listOfAuxTargets = new ArrayList(2);
	    m_listOfExtTargets = new ArrayList(2);
	    m_listOfSpeedValues = new ArrayList(5);
	    m_listOfAccuracyValues = new ArrayList(3);
	    alTargetAttr	 = new ArrayList();
	    m_targetAttr	 = new Hashtable();
	    m_targetTypes = new Hashtable();
	    m_targetTypesAux = new Hashtable();
	    m_targetTypesExt = new Hashtable();
	    m_cfgTurns = new ArrayList(5);
	    p_cfgTurns = new ArrayList(5);
	    m_targetTools = new Hashtable();
	    m_targetUframes = new Hashtable();
	    m_tagNames = new Hashtable();
	    m_toolNumberMapping = new Hashtable();
		m_uframeNumberMapping = new Hashtable();
	    
	    p_listOfRobotTargets = new ArrayList(5);
	    p_listOfAuxTargets = new ArrayList(2);
	    p_listOfExtTargets = new ArrayList(2);
	    p_targetAttr	 = new Hashtable();
	    p_targetTypes = new Hashtable();
	    p_targetTypesAux = new Hashtable();
	    p_targetTypesExt = new Hashtable();
	    p_targetTools = new Hashtable();
	    p_targetUframes = new Hashtable();
	    p_tagNames = new Hashtable();

		weldHome = new String("Home_1");
		closeHome= new String("Home_2");
		openHome = new String("Home_3");

		programCallNames= new ArrayList(1);
		commentLines = new ArrayList(2);
		inputNameNum = new ArrayList(1);
		outputNameNum = new ArrayList(1);

		kku= new util();
		
		m_xmlDoc = super.getDOMDocument();
	    m_toolProfileNames = new String[NumOfTools];
	    // Only the first NumOfTools names are kept; with fewer names the remaining slots stay
	    // null.
	    for (int nTools=0; nTools< NumOfTools;nTools++)
    	{
    		if (nTools<toolNames.length)  
    		    m_toolProfileNames[nTools] = toolNames[nTools];
    	}
	    m_uframeProfileNames = new String[NumOfObjectProfiles];
	    // Same rule for user frames: at most NumOfObjectProfiles names, missing slots stay null.
	    for (int nObjProfiles=0; nObjProfiles<NumOfObjectProfiles; nObjProfiles++)
    	{
	    	if (nObjProfiles<uframeNames.length)
	    		m_uframeProfileNames[nObjProfiles] =uframeNames[nObjProfiles];  
    	}
	    // Initializations for all flags that will signal a change in value		
	    toolFileExists = false;
	    uframeFileExists = false;
	    NumCircularMoves = 0;
	    EndOfArmToolingFirst = true;	// tooling axes come before workpiece positioner axes
	    m_commentWaitSignal = true;
	    	    
	    int i;

		for ( i= 0; i < m_numAuxAxes; i++)
		{
			// Rail axes default to the numbers right after the robot axes, e.g. 6 robot axes and 2
			// rail axes give BC1 = 7 and BC2 = 8.
			m_bcAxisMapping[i] = i+ m_numRobotAxes+ 1;
			
		}
		for ( i= 0; i < m_numExtAxes+ m_numWorkAxes; i++)
		{
			// Tool and positioner axes follow the rail axes, e.g. 6 robot, 1 rail and 2 external
			// axes give EC1 = 8 and EC2 = 9.
			m_ecAxisMapping[i] = i+ m_numRobotAxes + m_numAuxAxes+ 1;
		}
		
		for (i=0; i< m_resolution.length; i++)
		{
			// NaN marks an axis with no PulseValue given, so a real value of 0 can still be told
			// apart.
			m_resolution[i] = Double.NaN;
		}	
		
		for (i=0; i< m_resolution.length; i++)
		{
			// NaN likewise marks an axis with no ZeroValue given.
			m_zeroOffset[i] = Double.NaN;
		}	
		
		// get home positions
	    if (homeNames.length>0)
	    {
	    	// Each home name is taken only if it was passed; otherwise the Home_1, Home_2 or
	    	// Home_3 default set above stays.
	    	weldHome = homeNames[0];
	    }
	    if (homeNames.length>1)
	    {
	    	closeHome = homeNames[1];
	    }
	    if (homeNames.length>2)
	    {
	    	openHome = homeNames[2];
	    }
	    	
	    
	    /* Get the parameter data that was passed in as the Hashtable and read it into data members.
		Parameters that fail to parse are ignored. */
		Hashtable theParameterData = super.getParameterData();
		Enumeration theKeys = theParameterData.keys();
		Enumeration theValues = theParameterData.elements();
		// keys() and elements() of the same unchanged Hashtable are walked in step, so each value
		// belongs to the key read in the same pass.
		while(theKeys.hasMoreElements() && theValues.hasMoreElements())
		{
			String theKeyString = theKeys.nextElement().toString();
			String theValueString = theValues.nextElement().toString();
			// A key with no dot gives indexDEC = -1 and an empty prefix, so only the whole-key
			// tests further down can match it.
			int indexDEC = theKeyString.indexOf('.');
			String keyPrefix = theKeyString.substring(0, indexDEC+1);
			try
			{ 
				if (keyPrefix.equalsIgnoreCase("PulseValue."))
				{
    				int nAxisNum = Integer.parseInt(theKeyString.substring(indexDEC+1));
    				// Axis numbers in the keys are 1-based, so "PulseValue.1" fills
    				// m_resolution[0]; a number outside 1..m_numDOF throws and is dropped by the
    				// catch below.
    				m_resolution[nAxisNum-1] = Double.parseDouble(theValueString);
				}
				else if (keyPrefix.equalsIgnoreCase("ZeroValue."))
				{
    				int nAxisNum = Integer.parseInt(theKeyString.substring(indexDEC+1));
    				m_zeroOffset[nAxisNum-1] = Double.parseDouble(theValueString);
				}
				else if (keyPrefix.equalsIgnoreCase("BC."))
				{
					int nBCNum = Integer.parseInt(theKeyString.substring(indexDEC+1));
					m_bcAxisMapping[nBCNum-1] = Integer.parseInt(theValueString);
				}
				else if (keyPrefix.equalsIgnoreCase("EC."))
				{
					int nBCNum = Integer.parseInt(theKeyString.substring(indexDEC+1));
					m_ecAxisMapping[nBCNum-1] = Integer.parseInt(theValueString);
				}
				else if (theKeyString.equalsIgnoreCase("EndOfArmToolingFirst"))
				{
					Boolean valueBoolean=(Boolean)Boolean.valueOf(theValueString);
					EndOfArmToolingFirst = valueBoolean.booleanValue();
				}
				else if (keyPrefix.equalsIgnoreCase("Tool."))
				{
					int nToolIndex = Integer.parseInt(theKeyString.substring(indexDEC+1)); 
					// A slot that already exists, including slot 0, is overwritten.
					if (mountedTools.size()>nToolIndex)
					{
						mountedTools.set(nToolIndex,theValueString);
					}
					else
					{	
						// append nulls to the array list until the ToolIndex slot is available
						int j =mountedTools.size();
						// Example: with size 1 and "Tool.3", nulls go into slots 1 and 2 and the
						// name into slot 3, so the list index always equals the tool index.
						for (; j<nToolIndex; j++)
						   mountedTools.add(j, null);
						mountedTools.add(nToolIndex,theValueString);
					}

				}
				// Tool profiles will be used if the TOOL.CND Tool file is not available but
				// these profile-to-name conversions were provided
				else if (keyPrefix.equalsIgnoreCase("ToolProfile."))
				{
					String strToolNum = theKeyString.substring(indexDEC+1); 
					m_toolNumberMapping.put(strToolNum, theValueString);
				}
				else if (keyPrefix.equalsIgnoreCase("ObjectProfile."))
				{
					String strObjectNum = theKeyString.substring(indexDEC+1); 
					m_uframeNumberMapping.put(strObjectNum, theValueString);
				}
				
				else if (theKeyString.equalsIgnoreCase("ProgramFileEncoding"))
				{
					prgFileEncoding = theValueString;
				}
				else if (theKeyString.equalsIgnoreCase("OLPStyle"))
				{
					uploadStyle = theValueString;
				}
				// position level mode; a value of 8 halves the accuracy zones
				else if (theKeyString.equalsIgnoreCase("XRCPositionLevel"))
				{
					// Stays -1 unless the parameter is given.
					xrc_pl = Integer.parseInt(theValueString);
				}
				else if (theKeyString.equalsIgnoreCase("CommentWaitSignal"))
				{
					if (theValueString.equalsIgnoreCase("False"))
					{
						// Any value other than "False" leaves the default true in place.
						m_commentWaitSignal = false;
					}
				}
				else if (theKeyString.equalsIgnoreCase("IOName"))
				{
					// a trailing "[]" leaves "Name[" so that outputs are written as "Name[n]"
					if (theValueString.endsWith("[]"))
					{
						// "DO[]" becomes "DO[" because only the final ']' is cut.
						ioName = theValueString.substring(0,theValueString.lastIndexOf(']'));
					}
					else
					{
						ioName = theValueString;
					}
				}
			} //try
			catch (Throwable theException)
			{
			} // exception
		} // while hasMoreElements 

		// initialize regular expressions (m_keywords[]) used to match input lines
		// to keywords taken from the Motoman program (.jbi) file
		for (i = 0; i < m_keywords.length; i++)
		{
			// Every slot gets a pattern first so the matching loop can call matcher() on all 300
			// slots, including indices never assigned below.
			m_keywords[i] = Pattern.compile("dontMatchNothing", Pattern.CASE_INSENSITIVE);
		}

		// common Patterns for mapping Motoman keywords to Java regular expressions:
		// timer value, e.g. TIMER T=2.3
		String PatternTIMER = "\\s+T\\s*=\\s*(\\d+)?(\\.(\\d+)?)?";
		// #(2) in Motoman syntax
		String PatternNumber = "#\\s*\\(\\s*(\\d+)\\s*\\)\\s*";
		// IN#(5)=ON in Motoman syntax
		String PatternIN = "\\s+IN" + PatternNumber + "=\\s*(ON|OFF)";
		// =2 in Motoman syntax
		String PatternEqualNumber = "\\s*=\\s*(\\d+)\\s*";
		// Both the '=' and the number are optional here, so this part can match an empty string.
		String PatternQuestionWEqualNumber = "\\s*=?\\s*(\\d+)?\\s*";
		String PatternGUN = "\\s*GUN" + PatternNumber + "PRESS" + PatternNumber + 
			"WTM" + PatternEqualNumber + "WST" + PatternEqualNumber;
		
		// position count header, i.e. ///NPOS 2,0,0,0,0,0	
		m_keywords[0] = Pattern.compile("^///\\s*NPOS", Pattern.CASE_INSENSITIVE);
		// PULSE (angle joint), i.e. ///PULSE
		m_keywords[1] = Pattern.compile("^///\\s*PULSE\\s*$", Pattern.CASE_INSENSITIVE);
		// RECTAN (cartesian) definition, i.e. ///RECTAN
		m_keywords[2] = Pattern.compile("^///\\s*RECTAN\\s*", Pattern.CASE_INSENSITIVE);
		// Robot target definition, i.e. C00000= 6.99E+002, 6.00E+001,...
		m_keywords[3] = Pattern.compile("^C[0-9]+", Pattern.CASE_INSENSITIVE);
		// BC (rail axis target) definition, i.e. BC000=   3250
		m_keywords[4] = Pattern.compile("^BC[0-9]+", Pattern.CASE_INSENSITIVE);
		// move statement, i.e. MOVJ C00001 VJ=50.00
		m_keywords[5] = Pattern.compile("^[SM]*OV[LJC]", Pattern.CASE_INSENSITIVE);
		// TIMER statement, i.e. TIMER   T=1.60
		m_keywords[6] = Pattern.compile("^TIMER" + PatternTIMER, Pattern.CASE_INSENSITIVE);
		// tag label for the next target
		m_keywords[7] = Pattern.compile("^'TAG", Pattern.CASE_INSENSITIVE);
		// EC (external axis target) definition, i.e. EC000=   3250
		m_keywords[8] = Pattern.compile("^EC[0-9]+", Pattern.CASE_INSENSITIVE);
		// Turn on/off an output statement, DOUT OT#(2) ON
		m_keywords[9] = Pattern.compile("^DOUT\\s+OT" + PatternNumber + "(ON|OFF)", Pattern.CASE_INSENSITIVE);
		// Pulse an output statement, PULSE OT#(2)
		m_keywords[10] = Pattern.compile("^PULSE\\s+OT" + PatternNumber + "(" + PatternTIMER + ")?", Pattern.CASE_INSENSITIVE);
		// WAIT an input statement, WAIT IN#(1)=ON
		m_keywords[11] = Pattern.compile("^WAIT" + PatternIN + "(" + PatternTIMER + ")?",	Pattern.CASE_INSENSITIVE);
		// Assign a tool number to all subsequent targets of this program, ///TOOL 2
		m_keywords[12] =Pattern.compile("^///\\s*TOOL\\s*([0-9]+)\\s*$", Pattern.CASE_INSENSITIVE);
		// job name line, //NAME
		m_keywords[13] =Pattern.compile("^//\\s*NAME", Pattern.CASE_INSENSITIVE);
		// MRC Spot Weld statement, SVSPOT GUN#(6)PRESS#(8)WTM=7WST=5
		m_keywords[14] = Pattern.compile("^SVSPOT" + PatternGUN, Pattern.CASE_INSENSITIVE);
		// MRC Spot Dry statement: SVGUNCL GUN#(6)PRESSCL#(8)
		m_keywords[15] = Pattern.compile("^SVGUNCL\\s*GUN" + PatternNumber + "PRESSCL"+PatternNumber,	Pattern.CASE_INSENSITIVE);
		// Comment Line
		m_keywords[16] = Pattern.compile("^'\\s*", Pattern.CASE_INSENSITIVE);
		
		// NOP, END, /JOB, //POS and //INST are matched only so they are not recorded as unknown
		// lines.
		m_keywords[17] = Pattern.compile("^NOP\\s*$", Pattern.CASE_INSENSITIVE);
		m_keywords[18] = Pattern.compile("^END\\s*$", Pattern.CASE_INSENSITIVE);
		m_keywords[19] = Pattern.compile("^/JOB\\s*$", Pattern.CASE_INSENSITIVE);
		m_keywords[20] = Pattern.compile("^//POS\\s*$", Pattern.CASE_INSENSITIVE);
		m_keywords[21] = Pattern.compile("^//INST\\s*$", Pattern.CASE_INSENSITIVE);
		m_keywords[22] = Pattern.compile("^///DATE\\s*", Pattern.CASE_INSENSITIVE);
		m_keywords[23] = Pattern.compile("^///ATTR\\s*", Pattern.CASE_INSENSITIVE);
		m_keywords[24] = Pattern.compile("^///GROUP", Pattern.CASE_INSENSITIVE);
		m_keywords[25] = Pattern.compile("^///POSTYPE\\s+(PULSE|BASE|ROBOT|USER)", Pattern.CASE_INSENSITIVE);
		
		m_keywords[26] = Pattern.compile("^GUNCHG\\s*GUN"  + PatternNumber+ "PICK", Pattern.CASE_INSENSITIVE);
		m_keywords[27] = Pattern.compile("^GUNCHG\\s*GUN"  + PatternNumber +"PLACE", Pattern.CASE_INSENSITIVE);
		// call of another job
		m_keywords[28] = Pattern.compile("^CALL\\s+JOB:", Pattern.CASE_INSENSITIVE);
		// arc welding start and end statements
		m_keywords[31] = Pattern.compile("^ARCON\\s+AC=", Pattern.CASE_INSENSITIVE);
		m_keywords[32] = Pattern.compile("^ARCON\\s+ASF#\\(\\d+\\)", Pattern.CASE_INSENSITIVE);
		m_keywords[33] = Pattern.compile("^ARCOF\\s+AC=", Pattern.CASE_INSENSITIVE);
		m_keywords[34] = Pattern.compile("^ARCOF\\s+AEF#\\(\\d+\\)", Pattern.CASE_INSENSITIVE);
		// P (position variable), BP and EX definitions
		m_keywords[35] = Pattern.compile("^P[0-9]+", Pattern.CASE_INSENSITIVE);
		m_keywords[36] = Pattern.compile("^BP[0-9]+", Pattern.CASE_INSENSITIVE);
		m_keywords[37] = Pattern.compile("^EX[0-9]+", Pattern.CASE_INSENSITIVE);		
		m_keywords[38] = Pattern.compile("^///COMM\\s*", Pattern.CASE_INSENSITIVE);
		
		// spot weld parameters on a move line
		m_keywords[39] = Pattern.compile("(PLIN)?" + PatternQuestionWEqualNumber + 
						"(PLOUT)?" +  PatternQuestionWEqualNumber +
						"CLF" + PatternNumber + PatternGUN +
						"(WGO)?"+ PatternQuestionWEqualNumber, Pattern.CASE_INSENSITIVE);

		
		// limit attribute line, stored with the next target
		m_keywords[40] =Pattern.compile("^///LIMIT\\s*", Pattern.CASE_INSENSITIVE);
		
		// search for ///RCONF arm,L,B,T,U,R like ///RCONF 0,2,1,0,0,0
		m_keywords[41] = Pattern.compile("///RCONF\\s+(\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
		 
		// assign/reassign a user frame number to process all targets, ///USER 1
		m_keywords[42] =Pattern.compile("^///USER\\s+(\\d+)", Pattern.CASE_INSENSITIVE);		
		// frame line, kept as a comment
		m_keywords[43] =Pattern.compile("^////FRAME\\s+", Pattern.CASE_INSENSITIVE);
		// synchronization statement, e.g. TSYNC 1 SNUM=2
		m_keywords[44] =Pattern.compile("^TSYNC\\s*([0-9]*)\\s*SNUM\\s*=\\s*([0-9]*)", Pattern.CASE_INSENSITIVE);
		// reference point move, e.g. REFP0001
		m_keywords[45] =Pattern.compile("^REFP", Pattern.CASE_INSENSITIVE);		

	}
	// end m_keywords initialization
	
	private String weldHome = "Home_1";
	private String closeHome = "Home_2";
	private String openHome = "Home_3";
	private Document m_xmlDoc;
	private String m_currentTagPoint;
	private int m_currentToolNumber;
	private int m_currentUframeNumber;
	private int xrc_pl = -1;
	/** Name of the spot weld gun currently mounted on the robot */
	private String m_mountedTool;
	private ArrayList mountedTools;
	
	private Pattern m_keywords[];
	
	// labels for arc welding conditions:
	private String arcStartCond[] = {"Current", "Voltage", "Timer", "Speed", "Retry"};
	private String arcEndCond[] = {"Current", "Voltage", "Timer", "AntStk"};
	
	private String m_axisTypes[];// stores either "Rotational" or "Translational" for each axis
	private String m_toolProfileNames[]; 
	private String m_uframeProfileNames[];
	private int m_bcAxisMapping[];
	private int m_ecAxisMapping[];
	private double m_resolution[];
	private double m_zeroOffset[];
	private double dCloseJ = Double.NaN;
	
	private boolean m_commentWaitSignal;
	
	private String m_accuracyProfileName = "PL=0";
	private String ioName = "DO[";
	
	// The following arraylists store targets Cxxxx when going through the file once
	private ArrayList m_listOfRobotTargets;
	private ArrayList m_listOfAuxTargets;
	private ArrayList m_listOfExtTargets;
	private ArrayList m_listOfSpeedValues;
	private ArrayList m_listOfAccuracyValues;
	//For the call program
	private ArrayList programCallNames;
	//Comment lines collected until they are attached to the next activity
	private ArrayList commentLines;
	private ArrayList inputNameNum;
	private ArrayList outputNameNum;

	
	private int lastCnum=0;
    private int lastPnum=0;
	private int iDigit = 0;
	
	// for persistent attributes for each target
	private ArrayList alTargetAttr;
	private Hashtable m_targetAttr;	

	// stores target type (JOINT or CARTESIAN) for each Cxxxx target
	private Hashtable m_targetTypes;
	private Hashtable m_targetTypesAux;
	private Hashtable m_targetTypesExt;	
	private Hashtable m_targetTools;
	private Hashtable m_targetUframes;
	private Hashtable m_tagNames;
	private Hashtable m_toolNumberMapping;
	private Hashtable m_uframeNumberMapping;
	private ArrayList p_listOfRobotTargets;
	private ArrayList p_listOfAuxTargets;
	private ArrayList p_listOfExtTargets;

	private Hashtable p_targetAttr;		
	private Hashtable p_targetTypes;
	private Hashtable p_targetTypesAux;
	private Hashtable p_targetTypesExt;	
	private Hashtable p_targetTools;
	private Hashtable p_targetUframes;
	private Hashtable p_tagNames;
	
	private String prgFileEncoding = "US-ASCII";
	private String uploadStyle = "General";
	private util kku;
	/**
	 * Static and opened in main(); the processing methods write to it, so they must run between
	 * its opening and closing.
	 */
	private static BufferedWriter bw; // for writing out any error messages to the log file
	/**
	 * Five configuration entries, all "0" until an RCONF line is read.
	 */
	private String[] saCfgTurns = {"0","0","0","0","0"}; // Config, turns and UF/Tool
	private ArrayList m_cfgTurns;
	private ArrayList p_cfgTurns;

	public static void main(String[] args) throws SAXException,
			ParserConfigurationException, TransformerConfigurationException,
			NumberFormatException, StringIndexOutOfBoundsException
	{
		// create uploader object
		MotomanUploader uploader = new MotomanUploader(args);
		// input parameter names
		String[] robotCallProgramFullPathNames = null;

		// The list of called programs is optional; a missing or blank argument 12 leaves it null.
		if (args.length > 12 && args[12].trim().length() > 0) {
			robotCallProgramFullPathNames = args[12].split("[\\t]+");
		}
		// Create an accuracy profile	
		uploader.createAccuracyProfile("0", "PL=0");
		String programFullPathName = uploader.getPathToRobotProgramFile();
		File filePath = new File(programFullPathName);
		String parentFile = filePath.getParent();
		// parentFile ends in a separator so file names can simply be appended.
		parentFile += File.separator;	
		String programFileName = filePath.getName();
		String pathToErrorLogFile = uploader.getPathToErrorLogFile();

		int errorCode;
		// Writing the logfile
		try {
			bw = new java.io.BufferedWriter(new FileWriter(
					pathToErrorLogFile, false));

			// Begin the error log file.
			bw.write(VERSION);
			bw.write(COPYRIGHT);
		
			// if this run-time directory contains the file TOOL.CND (Tool information parameters),
			// read the tool profiles and names from it
			File toolCndFile = new File(parentFile+"TOOL.CND");
		    // TOOL.CND and UFRAME.CND are read only from the directory of the main program.
		    if (toolCndFile.exists())
	    	{
		    	bw.write("\nTool file TOOL.CND found.\n");
		    	uploader.processToolFile(toolCndFile);
		    	// Set only after the file was read; the flag is static and shared by all jobs of
		    	// this run.
		    	toolFileExists = true;
		    }
			// if the same run-time directory contains the file UFRAME.CND (User frame information parameters),
			// read the object frame profiles and names from it
		    File uframeCndFile = new File(parentFile+"UFRAME.CND");
			if (uframeCndFile.exists())
	    	{
		    	bw.write("\nUFrame file UFRAME.CND found.\n");
		    	uploader.processUframeFile(uframeCndFile);
		    	uframeFileExists = true;
		    }
		    // Start processing all the jbi files including the call program
			errorCode = uploader.processRobotProgram(programFullPathName);

			File tempFile=null;
			
			 if (robotCallProgramFullPathNames != null) {
				 for (int ispot = 0; ispot < robotCallProgramFullPathNames.length; ispot++) {
					 tempFile = new File(robotCallProgramFullPathNames[ispot]);
					 String robotCallProgramFName = tempFile.getName();
					 // A name already collected while parsing is not added twice.
					 if (uploader.programCallNames.indexOf(robotCallProgramFName) < 0) {
						 uploader.programCallNames.add(uploader.programCallCount, robotCallProgramFName);
						 uploader.programCallNames.trimToSize();
						 uploader.programCallCount++;
					 }
				 }
			}
			if (errorCode == 0) {
				for (int k=0; k<uploader.programCallCount; k++) {
					String programCallName= (String)uploader.programCallNames.get(k);
					// The main program was parsed already, so a call back to it is skipped; the
					// other jobs are parsed only if the main one succeeded.
					if (!programCallName.equalsIgnoreCase(programFileName))
						errorCode = uploader.processRobotProgram(parentFile+programCallName);
				}
			}

			if (errorCode == 0)
			{
				bw.write("\nRobot program upload successful.\n");
			}
			else
			{
				bw.write("\nERROR-Robot program upload failed.\n");
			}

			bw.flush();
			bw.close();
		} catch (IOException ioe) {
			String localizedMessage = ioe.getMessage();
		}
		
        // If no speed profile was created, this creates a default one
		Element motionProfileListElement = uploader.getMotionProfileListElement();
		// Runs after all jobs are parsed, so a default speed profile is made only when no job
		// created one.
		if (!motionProfileListElement.hasChildNodes())
		{
			uploader.createSpeedProfile("%50.0", "VJ=50");
		}

		// Write out the upload result to the XML file
		try {
			uploader.writeXMLStreamToFile();
		} catch (IOException ioe) {
			String localizedMessage = ioe.getMessage();
		} catch (TransformerException te) {
			String localizedMessage = te.getMessage();
		}
	}

	// Inserts s into the list of numeric strings in ascending order, skipping duplicates
	private void addToArrayList(ArrayList a, String s) {
		// Duplicates are dropped, so the list holds each number once.
		if (a.indexOf(s) >= 0) {
			return;
		}
		int i = 0;
		int j = a.size();
		if (j == 0) {
			a.add(i, s);
			return;
		}
		while (true) {
			// Items are compared as integers, so every item and s must parse as int or a
			// NumberFormatException is thrown. Example: [2, 5, 9] plus "7" puts 7 at index 2.
			if (Integer.parseInt((String) a.get(i)) > Integer.parseInt(s)) {
				a.add(i, s);
				break;
			}
			// s is larger than every item, so it is appended.
			if (i + 1 == j) {
				a.add(j, s);
				break;
			}
			i++;
		}
	}	

	// processRobotProgram(): This simply opens the JBI robot program stored in
	// programFullPathName and invokes processRobotProgramLines(), passing it
	// as a BufferedReader.
	// Returns: 0 if successful, 1 if the file can't be read or
	// processRobotProgramLines returns an error.
	private int processRobotProgram(String programFullPathName)
	{
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(programFullPathName), prgFileEncoding));
			int errorCode = processRobotProgramLines(br);
			if (errorCode == 0) {
				return 0;
			}
			return errorCode;
		} catch (IOException ioe) { // in case we can't find the file at all
			try {
				bw.write("ERROR: " + ioe.getMessage() + "\n");
			} catch (IOException newIOE) {
				; // not much to do if we can't write to file here.
			}
			return 1;
		}
	}
	

	// processRobotProgramLines(): This parses the JBI robot program file
	// passed here as a BufferedReader, pl.
	// It loops through the file and calls the appropriate token
	// handling methods, processXxxxxxStatement(), for tokens matching
	// regular expressions declared for the keywords[] array in the MotomanUploader
	// constructor. It returns 0 if successful, 1 on a fatal error; e.g. Motoman
	// Spot Weld encountered but too few external axes configured.
	private int processRobotProgramLines(BufferedReader pl) {
		String line;
		Matcher match;
		int j;
		// Stays null until a //NAME line creates the activity list, so statements before it get a
		// null list.
		Element activityList = null;
		super.getResourceElement();
		try {											
			while ((line = pl.readLine()) != null) {
				// Blank lines are skipped so they are never recorded as unknown lines.
				if (line.equals("")) {
				           continue;
				}				

				for (int i = 0; i < m_keywords.length; i++) {
					match = m_keywords[i].matcher(line);
					if (match.find()) {
						switch (i) {
						case 0:
							// NPOS definition
							processNposStatement(line);
							break;
						case 1: // PULSE definition - for now just set to
								// appropriate target type.
							m_targetType = JOINT;
							break;
						case 2: // RECTAN definition - for now just set to
								// appropriate target type.
							m_targetType = CARTESIAN;
							break;
						case 3:// C00000 definition -- process now.
							// Worked out once per run: "C00000= ..." gives "C00000", then "00000",
							// so iDigit = 5.
							if (iDigit == 0) {
								// number of digits used for position variables
								iDigit = line.split("[=, \\t]+")[0].substring(1)
										.trim().length();
								addAttribute(activityList, "PosVarDigits",
										String.valueOf(iDigit));
							}
							processCStatement(line);
							break;
						case 4:// BC00000 definition -- process now.
						case 8: // EC00000 definition -- process now
							processBCorECStatement(line, i);
							break;
						case 5:// Moves statements --> activity.
							// A non-zero return means the move was not uploaded, so its text is
							// kept.
							if (0 != processMOVStatement(line, activityList))
							// a move that can't be uploaded is kept as a comment
								processComment(line, activityList, "Robot Language");
							break;
						case 6:// timer statements --> delay activity
							processTimerStatement(line, activityList);
							break;
						case 7: // tag statement --> temporarily buffered
							processTagStatement(line);
							break;
						case 9: // DOUT #() statements --> setIO activity.
							processDOUTStatement(line, match, activityList, "0");
							break;
						case 10: // Pulse #() statements --> setIO activity.
							processPULSEStatement(line, match, activityList);
							break;
						case 11: // WAIT IN#()=ON Statements --> wait Activity
							processWAITStatement(line, match, activityList);
							break;
						case 12:
							m_currentToolNumber = Integer.parseInt(match.group(1));
							break;
						case 13: // NAME, the job name
							activityList = processNAMEStatement(line);
							break;
						case 14:// spot Weld: SVSPOT GUN#(0)PRESS#(0)WTM= 7WST= 6
							int nEndOfArmTooling = 0;
							if (EndOfArmToolingFirst)
							{
								nEndOfArmTooling = 0;
							}
							else
							{
								nEndOfArmTooling = m_numWorkAxes;
							}
							// fails with ArrayIndexOutOfBoundsException if the tool axes are missing
							for (int k=0; k < m_numExtAxes; k++)
							{
								// nEndOfArmTooling skips the positioner axes when they come before
								// the tooling axes.
								String  axisType = m_axisTypes[m_numRobotAxes+k+nEndOfArmTooling];
							}
							processSpotWeldStatement(line, match, activityList);
							break;
						case 15:// spot Dry SVGUNCL GUN#(0)PRESSCL#(0)
							nEndOfArmTooling = 0;
							if (EndOfArmToolingFirst)
							{
								nEndOfArmTooling = 0;
							}
							else
							{
								nEndOfArmTooling = m_numWorkAxes;
							}
							for (int k=0; k < m_numExtAxes; k++)
							{
								String  axisType = m_axisTypes[m_numRobotAxes+k+nEndOfArmTooling];
							}
							processSpotDryStatement(line, match, activityList);
							break;
						case 16: // Comment
							processComment(line, activityList, "Comment");
							break;
						case 17: // NOP
							// -1 marks that the last C or P target has already been given its POST
							// attribute, so NOP does it only once.
							if (lastCnum >= 0) {
								j = lastCnum;
								setTargetAttr(j, "C", "POST");
								lastCnum = -1;
							}
							if (lastPnum >= 0) {
								j = lastPnum;
								setTargetAttr(j, "P", "POST");
								lastPnum = -1;
							}
							
							addAttributeList(activityList, "Pre");
							break;
						case 18: // END
							addAttributeList(activityList, "Post");
							break;
						case 23: // ATTR
						case 24: // GROUP
						case 38: // COMM
						case 43: // FRAME
							 // The line is kept in commentLines and written out later by
							 // addAttributeList.
							 commentLines.add(commentCount,"Robot Language:" + line);
							 commentCount++;
							break;
						case 25: // POSTYPE
							if (match.group(1).equalsIgnoreCase("ROBOT"))
								m_currentUframeNumber = 0;
							if (match.group(1).equalsIgnoreCase("BASE"))
								m_currentUframeNumber = 1;
							break;
						case 26://GUN#(0)PICK
							processSpotToolPickStatement(line, match, activityList);
							break;
						case 27://GUN#(0)PLACE
							processSpotToolPlaceStatement(line,match,activityList);
						    break;
						case 28://CALL
							processCallJobStatement(line, activityList);
							break;
						case 31: // ARC ON Welding
						case 32:
							processArcOn(line, activityList);
							break;
						case 33: // ARC OFF Welding
						case 34:
							processArcOff(line, activityList);
							break;
						case 35: // P definition
							processPStatement(line);
							break;
						case 36: // BP definition
						case 37: // EX definition
							processBPorEXStatement(line,i);
							break;
						case 39:// move with spot weld parameters
							// Here the move is handled even when processMOVStatement returns
							// non-zero, unlike slot 5.
							processMOVStatement(line, activityList);
							nEndOfArmTooling = 0;
							if (EndOfArmToolingFirst)
							{
								nEndOfArmTooling = 0;
							}
							else
							{
								nEndOfArmTooling = m_numWorkAxes;
							}
							for (int k=0; k < m_numExtAxes; k++)
							{
								String  axisType = m_axisTypes[m_numRobotAxes+k+nEndOfArmTooling];
							}
							processSpotWeldMovStatement(line, match, activityList);
							break;
						case 40:// LIMIT
							alTargetAttr.add(line);
							break;
						case 41: // RCONF
							setConfigTurns(match);
							break;
						case 42: // USER
							m_currentUframeNumber = Integer.parseInt(match.group(1));
							// Stored one higher than written: "///USER 0" gives 1, the same number
							// BASE gives.
							m_currentUframeNumber++;
							break;
						case 44: // TSYNC
							processTSYNCStatement(match, activityList);
						break;
						case 45: // REFP
							processMOVStatement(line, activityList);
							break;

						default: // do nothing
						}
						// Only the first matching slot is used, so a line starts at most one
						// handler.
						break; // exit inner for loop once keyword has been found.
					} else {
						// Reached only when no slot matched; the "OperationComments" and "Honda"
						// styles make a comment activity, other styles keep the line for the
						// attribute list.
						if (i == m_keywords.length - 1) {
							// process line as comment only if we didn't find a match.
							if (uploadStyle.equalsIgnoreCase("OperationComments")|| uploadStyle.equalsIgnoreCase("Honda")) {
							   processComment(line, activityList, "Robot Language");
							} else {
							   commentLines.add(commentCount,"Robot Language:"+ line);
							   commentCount++;
							}

						}
					}
				}
				// Reading stops at an END line, so anything after it is ignored.
				if (line.equalsIgnoreCase("END")) {
					break;
				}
			}
			pl.close();
		} // end of try file opener
		catch (IOException e) {
			String localizedMessage = e.getMessage();
			return 1;
		} 
		catch (ArrayIndexOutOfBoundsException AIOOBE) {
			try {
				bw.write("ERROR-Robot must have an external axis to upload "
						+ "Servo Gun program." + "\n");
			} catch (IOException newIOE) {
				; // not much to do if we can't write to file here.
			}
			return 1;
		}
		return 0;
	}

	// The NPOS definition is split but not checked.
	private void processNposStatement(String npos) throws NumberFormatException
	{
		// The fields are split out but not used.
		String[] npos_split = npos.split("[, \\t]+");
	}

	// Creates the activity list for the job named on the //NAME line
	private Element processNAMEStatement(String line) {
		// The name is the text after the first 'E', e.g. "//NAME JOB1" gives "JOB1".
		Element activityList = super.createActivityList(line.substring(line.indexOf('E') + 1).trim());
		// Each job's activity list is appended to the same resource element.
		super.getResourceElement().appendChild(activityList);
		return activityList;
	}

	// addAttributeList(): Create attribute list from the collected comments. 
	// paramHead is Pre or Post
	private void addAttributeList(Element pActivityList, String paramHead) {
		// Nothing is written when no comments were collected.
		if (commentCount == 0) { 
			return;
		}
		String paramName[] = new String[commentCount];
		String paramValue[] = new String[commentCount];
		for (int i = 0; i < commentCount; i++) {
			// Names run from 1, e.g. with two comments and "Pre" they are PreComment1 and
			// PreComment2.
			paramName[i] = paramHead + "Comment"+ String.valueOf(i + 1);
			paramValue[i] = (String) commentLines.get(i);
		}
		createAttributeList(pActivityList, paramName, paramValue);
		// Only the counter is reset, so later comments are added from index 0 onward.
		commentCount = 0;
	}

	// Method to add only one attribute to a list - creates the needed arrays.
	private void addAttribute(Element pActivityList, String paramName, String paramValue) {
		createAttributeList(pActivityList,
				new String[] { paramName }, new String[] { paramValue });
	}

	// processWAITStatement():
	// Either creates a wait activity or keeps the line as a comment if
	// m_commentWaitSignal is set (uploader setting "CommentWaitSignal").
	private void processWAITStatement(String line, Match_placeholder_never_used match,
			Element pActivityList) {
	}
}
