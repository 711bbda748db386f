/*
 * Each test writes MAIN.JBI, plus any tool, frame or called-job files, into a temporary folder,
 * calls the uploader with thirteen positional arguments, and keeps the parsed output DOM and log
 * text in fields. The helpers query that DOM with XPath by an element's Name attribute, so each
 * assertion names an activity or profile and one of its attributes. Tests that call upload twice
 * rely on the second call overwriting MAIN.JBI, out.xml and out.log, and replacing both fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

// Runs MotomanUploader.main as the host does, on job files written here, and reads its XML and log.
public class MotomanUploaderTest
{
	/**
	 * Ten pulses per unit on axes 1 to 6, so a pulse count of 200 on axis 2 is expected as joint
	 * value 20.0.
	 */
	private static final String PULSES = "PulseValue.1=10\tPulseValue.2=10\tPulseValue.3=10\tPulseValue.4=10\t"
			+ "PulseValue.5=10\tPulseValue.6=10\t";
	/**
	 * Eight tab-separated types; the seventh is Translational and the rest are Rotational.
	 */
	private static final String AXIS_TYPES = "Rotational\tRotational\tRotational\tRotational\tRotational\t"
			+ "Rotational\tTranslational\tRotational";

	/**
	 * JUnit gives every test a fresh empty folder and deletes it afterwards, so files from one
	 * test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Document xml;
	private String log;
	/**
	 * Argument 12 of every upload; JUnit builds a new instance per test, so only calledJobs sees a
	 * non-empty value.
	 */
	private String moreJobs = "";

	// Writes MAIN.JBI (and any other files, given as name, text pairs), then uploads it
	private void upload(String axes, String parameters, String body, String... files) throws Exception {
		// Only the NAME header and END are added, so the body passed in supplies the //POS and
		// //INST sections.
		write("MAIN.JBI", "/JOB\n//NAME MAIN\n" + body + "\nEND\n");
		// Files come as name, text pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the missing text.
		for (int i = 0; i < files.length; i += 2) {
			write(files[i], files[i + 1]);
		}
		String dir = folder.getRoot() + File.separator;
		// By position: 0 job, 1 XML, 2 log, 3 axis counts robot,rail,tool,positioner, 4 axis
		// types, 5 tab-separated Name=Value parameters, 8 robot name; the tests expect tool
		// profiles from 7, homes from 9 and frame profiles from 11.
		MotomanUploader.main(new String[] { dir + "MAIN.JBI", dir + "out.xml", dir + "out.log", axes, AXIS_TYPES,
				parameters, "Gun0", "T0\tT1\tT2", "Robot1", "WeldH\tCloseH\tOpenH", "", "F0\tF1\tF2\tF3", moreJobs });
		// Parsing fails with an exception if the uploader wrote no out.xml, so callers that expect
		// failure read the log directly instead.
		xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir + "out.xml"));
		log = new String(Files.readAllBytes(new File(dir + "out.log").toPath()));
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes());
	}

	private NodeList nodes(String xpath) throws Exception {
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, xml, XPathConstants.NODESET);
	}

	// The value of an activity's or profile's attribute
	private String attr(String element, String attribute) throws Exception {
		// XPath string evaluation of an empty node set gives "", so an absent activity or
		// attribute fails the assertEquals instead of throwing.
		return XPathFactory.newInstance().newXPath().evaluate(
				"//*[@Name='" + element + "']/AttributeList/Attribute[@Name='" + attribute + "']/@Value", xml);
	}

	// "Type Name" of each activity, in order
	private String activities() throws Exception {
		NodeList activities = nodes("//Activity");
		String text = "";
		for (int i = 0; i < activities.getLength(); i++) {
			org.w3c.dom.Element activity = (org.w3c.dom.Element) activities.item(i);
			// Every entry ends with a comma, so expected strings end with one too.
			text += activity.getAttribute("Type") + " " + activity.getAttribute("Name") + ",";
		}
		return text;
	}

	@Test
	public void targetsAndMoves() throws Exception {
		// Axis counts give one rail axis and one tool axis; BC.1=8 sends the value of BC variables
		// to axis 8.
		upload("6,1,1,0", PULSES + "ZeroValue.1=50\tPulseValue.8=100\tBC.1=8\tEC.1=7\tXRCPositionLevel=8",
				"//POS\n///TOOL 1\n///PULSE\nC00000=100,200,0,0,0,0\nC00001=0,0,0,0,0,0\n"
				+ "///POSTYPE USER\n///USER 1\n///RECTAN\n///RCONF 1,0,0,0,1,0\n"
				+ "C00002=1000.5,0,500,180,0,0\nC00003=1100,0,500,180,0,0\nC00004=1200,0,500,180,0,0\n"
				+ "///PULSE\nBC00000=500\nEC00000=100\n//INST\nNOP\n"
				+ "MOVJ C00000 BC00000 VJ=50.00 PL=3\n'TAG Weld1\nMOVL C00002 V=100.0\nMOVC C00003 V=100.0\n"
				+ "MOVC C00004 VR=30.0\nMOVJ C00001 EC00000\nMOVJ C00000 VJ=50.00");
		// The 'TAG line yields no activity of its own, and the move that stays robot language is
		// listed with type Comment.
		assertEquals("Move Move.1,Move Move.2,Move Move.3,Move Move.4,Comment RobotLanguage.1,Move Move.5,",
				activities());
		// (pulse - ZeroValue) / PulseValue; the rail value lies on the axis that BC.1 maps
		assertEquals("5.0", attr("Move.1", "Joint1"));
		// ZeroValue is set only for axis 1, so axis 2 is 200 / 10 = 20.0.
		assertEquals("20.0", attr("Move.1", "Joint2"));
		// BC00000=500 goes to axis 8 through BC.1=8: (500 - 0) / PulseValue.8 100 = 5.0.
		assertEquals("5.0", attr("Move.1", "Joint8"));
		// ///TOOL 1 selects index 1 of the tool list T0, T1, T2.
		assertEquals("T1", attr("Move.1", "ToolProfile"));
		assertEquals("1.5", attr("PL=3", "Value"));
		// The same VJ=50.00 speed appears on two moves but must produce a single profile.
		assertEquals(1, nodes("//MotionProfile[@Name='VJ=50.00']").getLength());
		assertEquals("Percent", attr("VJ=50.00", "MotionBasis"));

		assertEquals("Linear", attr("Move.2", "MotionType"));
		// The target name comes from the 'TAG comment just before the MOVL instead of the variable
		// C00002.
		assertEquals("Weld1", attr("Move.2", "Target"));
		assertEquals("1000.5", attr("Move.2", "X"));
		assertEquals("Config_2", attr("Move.2", "Config"));
		assertEquals("1", attr("Move.2", "Turn6"));
		// With the frame list F0 to F3, ///USER 1 is expected to give F2; toolAndFrameFiles
		// expects ///USER 2 to give F3.
		assertEquals("F2", attr("Move.2", "ObjectFrameProfile"));
		// MOVL has no PL option, so the default zero accuracy profile is expected.
		assertEquals("PL=0", attr("Move.2", "AccuracyProfile"));
		assertEquals("Absolute", attr("V=100.0", "MotionBasis"));

		assertEquals("Circular", attr("Move.3", "MotionType"));
		assertEquals("CircularVia", attr("Move.4", "MotionType"));
		assertEquals("Angular", attr("VR=30.0", "MotionBasis"));
		// axis 7 has no PulseValue: the move stays robot language
		assertEquals("MOVJ C00001 EC00000", attr("RobotLanguage.1", "Robot Language"));
		// Move.5 reuses C00000 and needs no BC value, so it converts even though the earlier EC
		// move did not.
		assertEquals("C00000", attr("Move.5", "Target"));
	}

	@Test
	public void positionVariablesAndLimits() throws Exception {
		// One rail axis and PulseValue.7=10; BP001=30 therefore becomes 30 / 10 = 3.0 on joint 7.
		upload("6,1,0,0", PULSES + "PulseValue.7=10", "//POS\n///PULSE\n///LIMIT A\nC00000=0,0,0,0,0,0\n"
				+ "///LIMIT B\n//INST\nNOP\nMOVJ C00000 VJ=10\n"
				+ "P001=10,10,10,10,10,10\nBP001=30\nMOVJ P001 BP001 VJ=10");
		// The LIMIT lines before and after the C00000 definition are carried on the first move
		// that uses it, as PRE1 and POST1.
		assertEquals("///LIMIT A", attr("Move.1", "PRE1"));
		assertEquals("///LIMIT B", attr("Move.1", "POST1"));
		assertEquals("P001", attr("Move.2", "Target"));
		// A P variable defined inside //INST is converted like a C variable: 10 / 10 = 1.0.
		assertEquals("1.0", attr("Move.2", "Joint1"));
		assertEquals("3.0", attr("Move.2", "Joint7"));
	}

	@Test
	public void commentsAndUnknownLines() throws Exception {
		upload("6,0,0,0", "", "//INST\nNOP\n'hello world\nFOO 1");
		assertEquals("hello world", attr("Comment.1", "Comment"));
		// Without OLPStyle the unknown line is kept as a PostComment1 attribute of the activity
		// list, prefixed with its kind.
		assertEquals("Robot Language:FOO 1",
				nodes("//ActivityList/AttributeList/Attribute[@Name='PostComment1']/@Value").item(0).getNodeValue());
		upload("6,0,0,0", "OLPStyle=OperationComments", "//INST\nNOP\nFOO 1");
		// OperationComments turns the same line into its own RobotLanguage activity.
		assertEquals("FOO 1", attr("RobotLanguage.1", "Robot Language"));
	}

	@Test
	public void toolAndFrameFiles() throws Exception {
		String job = "//POS\n///TOOL 1\n///POSTYPE USER\n///USER 2\n///RECTAN\nC00000=1,2,3,0,0,0\n//INST\nNOP\n"
				+ "MOVL C00000 V=10";
		// Two //TOOL entries and two //UFRAME entries are expected to yield two profiles of each
		// kind, named by their ///NAME lines.
		upload("6,0,0,0", "", job, "TOOL.CND", "//TOOL 0\n///NAME GunA\n0,0,300,0,0,0\n"
				+ "//TOOL 1\n///NAME GunB\n10.5,20,30,0,90,0\n0.000,0.000,0.000\n",
				"UFRAME.CND", "//UFRAME 1\n///NAME Table1\n///USER 100,200,0,0,0,90\n"
				+ "//UFRAME 2\n///NAME Table2\n///USER 300,0,0,0,0,0\n");
		assertTrue(log.contains("Tool file TOOL.CND found."));
		assertTrue(log.contains("UFrame file UFRAME.CND found."));
		assertEquals(2, nodes("//ToolProfile").getLength());
		assertEquals(2, nodes("//ObjectFrameProfile").getLength());
		assertEquals("10.5", attr("GunB", "X"));
		// Rz comes from the sixth value of ///USER in UFRAME 1, written back unchanged as "90".
		assertEquals("90", attr("Table1", "Rz"));
		assertEquals("GunB", attr("Move.1", "ToolProfile"));
		assertEquals("Table2", attr("Move.1", "ObjectFrameProfile"));

		new File(folder.getRoot(), "TOOL.CND").delete();
		new File(folder.getRoot(), "UFRAME.CND").delete();
		// Without the .CND files, the tool name falls back to ToolProfile.1 and the frame to F3
		// from argument 11.
		upload("6,0,0,0", "ToolProfile.1=GunX", job);
		assertEquals("GunX", attr("Move.1", "ToolProfile"));
		assertEquals("F3", attr("Move.1", "ObjectFrameProfile"));
	}

	@Test
	public void ioDelaysAndSync() throws Exception {
		String job = "//INST\nNOP\nDOUT OT#(2) ON\nPULSE OT#(3) T=0.50\nWAIT IN#(1)=ON T=2.00\nTIMER T=1.60\n"
				+ "TSYNC 1 SNUM=2";
		// CommentWaitSignal=False makes WAIT a Wait activity; the second upload omits it and
		// expects robot language instead.
		upload("6,0,0,0", "CommentWaitSignal=False\tIOName=DO[]", job);
		assertEquals("SetIO DOUT OT#(2) ON,SetIO PULSE OT#(3) T=0.50,Wait WAIT IN#(1)=ON T=2.00,Delay Delay.1,"
				+ "Sync TSYNC 1 SNUM=2,", activities());
		// The number from OT#(2) fills the brackets of the IOName pattern DO[].
		assertEquals("DO[2]", attr("DOUT OT#(2) ON", "SignalName"));
		assertEquals("ON", attr("DOUT OT#(2) ON", "SignalValue"));
		assertEquals("0.50", attr("PULSE OT#(3) T=0.50", "SignalDuration"));
		assertEquals("2.00", attr("WAIT IN#(1)=ON T=2.00", "TimeOut"));
		assertEquals("1.60", attr("Delay.1", "Time"));
		assertEquals("2", attr("TSYNC 1 SNUM=2", "SNUM"));

		upload("6,0,0,0", "IOName=OUT", job);
		// A pattern without brackets gets the number appended: OUT plus 2.
		assertEquals("OUT2", attr("DOUT OT#(2) ON", "SignalName"));
		assertEquals("WAIT IN#(1)=ON T=2.00", attr("RobotLanguage.1", "Robot Language"));
	}

	@Test
	public void spotWelding() throws Exception {
		String job = "//POS\n///RECTAN\nC00000=1,2,3,0,0,0\n//INST\nNOP\nSVSPOT GUN#(1)PRESS#(2)WTM=3 WST=4\n"
				+ "SVGUNCL GUN#(1)PRESSCL#(5)\nGUNCHG GUN#(1) PICK\nGUNCHG GUN#(1) PLACE\n"
				+ "SVSPOTMOV C00000 V=100 CLF#(1) GUN#(1)PRESS#(6)WTM=7 WST=8";
		// One tool axis after six robot axes is expected to be GunAxis 7; Tool.1 names the gun.
		upload("6,0,1,0", "Tool.1=GunB", job);
		// SVSPOTMOV splits into a Move followed by a SpotWeld.
		assertEquals("SpotWeld SpotWeld.1,SpotDry SpotDry.1,ToolPick SpotPick.1,ToolPlace SpotPlace.1,"
				+ "Move Move.1,SpotWeld SpotWeld.2,", activities());
		assertEquals("GunB", attr("SpotWeld.1", "Tool"));
		assertEquals("7", attr("SpotWeld.1", "GunAxis"));
		assertEquals("3", attr("SpotWeld.1", "WTM"));
		assertEquals("CloseH", attr("SpotWeld.1", "CloseHome"));
		assertEquals("5", attr("SpotDry.1", "PRESSCL"));
		assertEquals("GunB", attr("SpotPick.1", "Tool"));
		assertEquals("6", attr("SpotWeld.2", "PRESS"));
		assertEquals("8", attr("SpotWeld.2", "WST"));

		// Same job with no tool axis: the log must report the missing external axis and a failed
		// upload.
		upload("6,0,0,0", "", job);
		assertTrue(log.contains("ERROR-Robot must have an external axis to upload Servo Gun program."));
		assertTrue(log.contains("ERROR-Robot program upload failed."));
	}

	@Test
	public void arcWelding() throws Exception {
		upload("6,0,0,0", "", "//INST\nNOP\nARCON AC=200 AV=20.0 T=0.50 V=60 RETRY\nARCOF AC=150 AV=18.0 T=0.30 ANTSTK\n"
				+ "ARCON ASF#(3)\nARCOF AEF#(4)");
		assertEquals("ArcStart ArcStart.1,ArcEnd ArcEnd.1,ArcStart ArcStart.2,ArcEnd ArcEnd.2,", activities());
		// One attribute per option: AC, AV, T, V and RETRY make five; ArcEnd.1 has AC, AV, T and
		// ANTSTK.
		assertEquals(5, nodes("//*[@Name='ArcStart.1']//Attribute").getLength());
		assertEquals("20.0", attr("ArcStart.1", "Voltage"));
		assertEquals("60", attr("ArcStart.1", "Speed"));
		assertEquals("ON", attr("ArcStart.1", "Retry"));
		assertEquals(4, nodes("//*[@Name='ArcEnd.1']//Attribute").getLength());
		assertEquals("0.30", attr("ArcEnd.1", "Timer"));
		assertEquals("ON", attr("ArcEnd.1", "AntStk"));
		assertEquals("3", attr("ArcStart.2", "ConditionFile"));
		// A condition-file form carries a single attribute, its file number.
		assertEquals(1, nodes("//*[@Name='ArcEnd.2']//Attribute").getLength());
	}

	@Test
	public void calledJobs() throws Exception {
		moreJobs = folder.getRoot() + File.separator + "EXTRA.JBI";
		String sub = "/JOB\n//NAME %s\n//INST\nNOP\n%s\nEND\n";
		// SUB1 calls SUB2 conditionally and calls MAIN back.
		upload("6,0,0,0", "", "//INST\nNOP\nCALL JOB:SUB1", "SUB1.JBI", String.format(sub, "SUB1",
				"CALL JOB:SUB2 IF IN#(1)=ON\nCALL JOB:MAIN"), "SUB2.JBI", String.format(sub, "SUB2", "TIMER T=1"),
				"EXTRA.JBI", String.format(sub, "EXTRA", "TIMER T=2"));
		// MAIN, SUB1, SUB2 and EXTRA each get one list; the call back into MAIN must not add a
		// fifth.
		assertEquals(4, nodes("//ActivityList").getLength());
		assertEquals("SUB1", attr("RobotCall.1", "CalledProgram"));
		assertEquals("SUB2", attr("RobotCall.2", "CalledProgram"));
		assertTrue(log.contains("Robot program upload successful."));

		// EXTRA is uploaded before SUB2, whose success must not hide the failure
		new File(moreJobs).delete();
		upload("6,0,0,0", "", "//INST\nNOP\nCALL JOB:SUB1");
		assertTrue(log.contains("ERROR: "));
		assertTrue(log.contains("ERROR-Robot program upload failed."));
	}

	@Test
	public void logAndDefaultProfiles() throws Exception {
		upload("6,0,0,0", "", "//INST\nNOP");
		assertTrue(log.startsWith("Example Corp. Motoman MRC Inform II Uploader"));
		assertTrue(log.contains("Robot program upload successful."));
		assertEquals("Percent", attr("VJ=50", "MotionBasis"));
		assertEquals("0", attr("PL=0", "Value"));

		new File(folder.getRoot(), "MAIN.JBI").delete();
		String dir = folder.getRoot() + File.separator;
		// Bypasses upload because out.xml is not parsed here; only the log of the missing-job run
		// is checked.
		MotomanUploader.main(new String[] { dir + "NONE.JBI", dir + "out.xml", dir + "out.log", "6,0,0,0", "", "",
				"", "", "Robot1", "", "", "", "" });
		log = new String(Files.readAllBytes(new File(dir + "out.log").toPath()));
		assertTrue(log.contains("ERROR: "));
		assertTrue(log.contains("ERROR-Robot program upload failed."));
	}
}
