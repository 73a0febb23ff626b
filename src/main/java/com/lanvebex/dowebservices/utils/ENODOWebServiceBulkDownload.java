/*
 * Serves a bulk download request. It expands the selected nodes, collects the derived outputs in
 * the requested 3D and 2D formats, downloads their files into a new temporary folder, renames
 * them, adds an XML report and answers the whole folder as one zip attachment. Control runs from
 * expandAndGenerateZippedFolderCV2 through the expansion, GetDOFromExpandCV2 and DownloadDO, then
 * generateDownloadTicketOnRep and CreateFullZip. _doCVAccess2 and workingDir are instance state
 * shared by these steps, so the expansion and the switch of workingDir to the temp folder must
 * come before any download. Deleting the files, the folder and the zip is attempted once the zip
 * is in memory.
 */
package com.lanvebex.dowebservices.utils;

import com.lanvebex.derivedoutput.RepDOinCV.ENODOCVAccess2;
import com.lanvebex.derivedoutput.RepDOinCV.RepWith1DO;
import com.lanvebex.derivedoutput.docommonservices.ENODOCommon;
import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.derivedoutput.docommonservices.ENODOXCADAccess;
import com.lanvebex.derivedoutput.dointerfaces.DownloadTicketData;
import com.lanvebex.derivedoutput.dointerfaces.ENODOFactory;
import com.lanvebex.derivedoutput.dointerfaces.IDerivedOuptutManagement;
import com.lanvebex.derivedoutput.dointerfaces.IENODOStream;
import com.lanvebex.platform.model.CommonWebException;
import com.matrixone.client.fcs.FcsClient;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import matrix.db.Context;

public class ENODOWebServiceBulkDownload extends ENODOWebServiceBase {

	/**
	 * The expansion runs on this object first, and its usage map, rep ids by type, rep titles and
	 * rep types are read from it afterwards, so one instance serves every step of a request.
	 */
	private ENODOCVAccess2 _doCVAccess2;
	/**
	 * Receives an empty 3DObjects or 2DObjects array whenever that dimension has no requested
	 * format.
	 */
	private JsonObjectBuilder _downloadReport;
	/**
	 * Starts as the JVM temp directory and is replaced by the per-request temp folder. The
	 * downloads, renames, report and zip all go through this field rather than a parameter, so it
	 * must be switched before GetDOFromExpandCV2 runs.
	 */
	private Path workingDir;
	IDerivedOuptutManagement derivedOuptutManagement;

	public ENODOWebServiceBulkDownload(Context ctx) {
		super(ctx);
		_doCVAccess2 = new ENODOCVAccess2(ctx);
		_downloadReport = Json.createObjectBuilder();
		workingDir = Paths.get(System.getProperty("java.io.tmpdir"));
		derivedOuptutManagement = ENODOFactory.CreateDerivedOuptutManagement(_Context);
	}

	/**
	 * Answers 400 when the payload cannot be parsed, selections is absent, or neither format3D nor
	 * format2D is given or both lists are empty; answers 401 when InitializeService does not
	 * return 0, and 500 on any other failure.
	 */
	public Response expandAndGenerateZippedFolderCV2(HttpServletRequest req) throws Exception {
		Response response = null;
		_log.debug(" expandAndCreateJobsUtils - entering");
		// InitializeService must return 0; any other value gives 401 below, and FinalizeService is
		// still called at the end.
		boolean expandIsOK = (0 == InitializeService(req, false));

		if (expandIsOK) {
			JsonObject jInputPayload = parseInputPayload(req);
			// This early return and the one for empty formats call FinalizeService themselves,
			// because they skip the shared call at the end.
			if (jInputPayload == null) {
				String message = "Failed to parse json input payload.";
				_log.error(message);
				FinalizeService();
				return Response.status(HttpServletResponse.SC_BAD_REQUEST).entity(message).build();
			}
			try {
				// Only the presence of the format2D key counts here. An empty format2D array still
				// sets withDwg, and the case where both lists are empty is rejected further down.
				boolean withDwg = jInputPayload.containsKey("format2D");

				// parse optional Boolean parameter
				boolean hasPointingDwgs = false;
				if (jInputPayload.containsKey("Pointingdrawings"))
					hasPointingDwgs = jInputPayload.getBoolean("Pointingdrawings");

				// This 400 is not returned at once; it falls through to the common FinalizeService
				// and return.
				if (!jInputPayload.containsKey("selections") || (!jInputPayload.containsKey("format3D") && !withDwg)) {
					response = Response.status(HttpServletResponse.SC_BAD_REQUEST).entity("Download impossible : missing selection or format.").build();
				}
				else {
					// get parameters
					JsonArray selections = jInputPayload.getJsonArray("selections");
					// A missing format key gives an empty list, so either dimension may be absent.
					List<String> listofwantedDo3D = convertJsonArrayToList(jInputPayload.getJsonArray("format3D"));
					List<String> listofwantedDo2D = convertJsonArrayToList(jInputPayload.getJsonArray("format2D"));
					// JsonObject.getString throws when zippedFolderName is missing, and the catch
					// below turns that into a 500.
					String zippedFolderName = jInputPayload.getString("zippedFolderName");
					// The folder name is only a prefix. The directory gets a generated suffix and
					// sits under workingDir, so the zip later written beside it lands in the same
					// parent.
					Path tempdir = Files.createTempDirectory(workingDir, zippedFolderName);
					// Every later step reads workingDir, so this reassignment is what sends the
					// downloads, renames, report and zip into the new folder.
					workingDir = tempdir;
					boolean downloadOnlyUpToDate = (jInputPayload.containsKey("downloadOnlyUpToDate")) ? jInputPayload.getBoolean("downloadOnlyUpToDate") : false;

					if (listofwantedDo3D.isEmpty() && listofwantedDo2D.isEmpty()) {
						// Nothing has been downloaded yet, so the folder is empty and Files.delete
						// can remove it.
						Files.delete(tempdir);
						FinalizeService();
						return Response.status(HttpServletResponse.SC_BAD_REQUEST).entity("At least one format must be selected for the download").cacheControl(ENODORestServiceManager.noCache()).build();
					}

					if (expandIsOK) {
						int nselection = selections.size();
						ENODOXCADAccess xcadAccess = new ENODOXCADAccess(_Context);
						List<RepWith1DO> allSelectionsReps = new ArrayList<RepWith1DO>();

						// Reps from every selection are pooled in allSelectionsReps so that one
						// report and one zip cover the whole request.
						for (int selID = 0; selID < nselection; selID++) {
							JsonArray paths = selections.getJsonObject(selID).getJsonArray("paths");
							// The expansion runs on _doCVAccess2 before its usage map and result
							// lists are read below; the returned map is only logged.
							Map<String, String> refRepMap = expandQueryToRetrieveRepswithCV2(selections);
							_log.debug("refRepMap :{}", refRepMap);
							int nPath = paths.size();
							List<String> rootRefs = new ArrayList<String>(nPath);
							// Keeps the last element of each non-empty path, so ["A","B","C"]
							// gives "C". Empty paths are skipped.
							for (int pathID = 0; pathID < nPath; pathID++) {
								JsonArray dwgPath = paths.getJsonArray(pathID);
								if (dwgPath.size() > 0) {
									rootRefs.add(dwgPath.getString(dwgPath.size() - 1));
								}
							}

							Map<String, String> _refIDVusageMap = _doCVAccess2.get_refIDVusageMap();
							_log.debug("--- ref id vusage map== {}", _refIDVusageMap);

							List<RepWith1DO> allPointingDwgs = null;
							// Pointing drawings are enrolled only when the format2D key exists and
							// Pointingdrawings is true. They use the first 2D format, or null when
							// the 2D list is empty.
							if (withDwg && hasPointingDwgs) {
								allPointingDwgs = EnrollPointingDrawingsCV2(xcadAccess, _refIDVusageMap, (!listofwantedDo2D.isEmpty() ? listofwantedDo2D.get(0) : null));
							}

							List<RepWith1DO> allTheReps = GetDOFromExpandCV2(rootRefs, listofwantedDo3D, listofwantedDo2D, downloadOnlyUpToDate);

							// EnrollPointingDrawingsCV2 returns null when its lookup fails, so
							// that case adds nothing.
							if (null != allPointingDwgs) { // let's merge
								allTheReps.addAll(allPointingDwgs);
							}
							allSelectionsReps.addAll(allTheReps);
						}
						// One zip for all the selections: zipping deletes the files and the temp folder.
						response = generateDownloadTicketOnRep(allSelectionsReps, tempdir, downloadOnlyUpToDate);
					}
				}
			}
			catch (Exception e) {
				// Any exception becomes a bare 500, including a CommonWebException from a failed
				// download or a JSON type error in the payload.
				response = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
				_log.error (" Failed to create the zipped folder", e);
			}
		}
		else
		{
			response = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
			_log.warn("ERROR 401 : Failure initializing service");	
		}

		this.FinalizeService();

		return response;
	}
	
	

	/**
	 * Builds the reps to download for both dimensions and downloads their files as a side effect.
	 * For each rep id from the bulk lookup, the first stream matching a requested format creates a
	 * RepWith1DO and later matches are added to it. A rep with no matching stream is therefore
	 * left out. The result lists the 3D reps first, then the 2D reps.
	 */
	public List<RepWith1DO> GetDOFromExpandCV2(List<String> rootRefs, List<String> listofwantedDo3D, List<String> listofwantedDo2D, boolean downloadOnlyUpToDate) throws CommonWebException {
		JsonArrayBuilder jsonArrayReply = Json.createArrayBuilder();
		JsonObject jRep3D = null;
		JsonObject jRep2D = null;
		List<String> allTheDOfilesOnServer = new ArrayList<String>();
		List<RepWith1DO> allThe3DReps = null, allThe2DReps = null;
		List<RepWith1DO> allTheReps;

		if (listofwantedDo3D != null && !listofwantedDo3D.isEmpty()) {
			allThe3DReps = new ArrayList<RepWith1DO>();
			// The rep ids come from the expansion state held by _doCVAccess2.
			List<String> all3DRepsId = _doCVAccess2.getResultByType(ENODOCVAccess2.SELECTIONTYPE.REP3D);
			for (Map.Entry<String, List<IENODOStream>> entry : derivedOuptutManagement.getDerivedOutputBulk(all3DRepsId, listofwantedDo3D).entrySet()) {
				List<IENODOStream> doStreams = entry.getValue();
				String _repId = entry.getKey();
				RepWith1DO repWith3DO = null;
				for (IENODOStream _doStream : doStreams) {
					if (formatMatch(_doStream, listofwantedDo3D)) {
						if (repWith3DO == null) {
							repWith3DO = new RepWith1DO(_repId, _doStream);
							repWith3DO.setRepTitle(_doCVAccess2.getRepTitle(_repId));
							repWith3DO.setRepType(_doCVAccess2.getrepType(_repId));
							allThe3DReps.add(repWith3DO);
							_log.debug("enroll 3D rep {}", repWith3DO);
						}
						else {
							repWith3DO.addDO(_doStream);
						}
					}
				}
			}
			// The list is non-empty here, so the format passed is its first entry.
			// runGetDOForUnifiedFormatOnReps downloads the enrolled streams into workingDir,
			// leaving out unsynchronized ones when downloadOnlyUpToDate is set.
			jRep3D = runGetDOForUnifiedFormatOnReps(allThe3DReps, (!listofwantedDo3D.isEmpty() ? listofwantedDo3D.get(0) : null), downloadOnlyUpToDate);
			JsonArray jArray = jRep3D.getJsonArray("downloadableDOList");
			allTheDOfilesOnServer.addAll(convertJsonArrayToList(jArray));
			jsonArrayReply.add(jArray);
		}
		else {
			JsonArrayBuilder jsonArrayRep3DReply = Json.createArrayBuilder();
			this._downloadReport.add("3DObjects", jsonArrayRep3DReply.build());
			// An empty list lets the 2D branch append to it and keeps the return value non-null.
			allThe3DReps = new ArrayList<RepWith1DO>(16);
		}

		if (listofwantedDo2D != null && !listofwantedDo2D.isEmpty()) {
			allThe2DReps = new ArrayList<RepWith1DO>();
			List<String> all2DRepsId = _doCVAccess2.getResultByType(ENODOCVAccess2.SELECTIONTYPE.DRAWING);
			for (Map.Entry<String, List<IENODOStream>> entry : derivedOuptutManagement.getDerivedOutputBulk(all2DRepsId, listofwantedDo2D).entrySet()) {
				List<IENODOStream> doStreams = entry.getValue();
				String _repId = entry.getKey();

				RepWith1DO repWith2DO = null;
				for (IENODOStream _doStream : doStreams) {
					if (formatMatch(_doStream, listofwantedDo2D)) {
						if (repWith2DO == null) {
							repWith2DO = new RepWith1DO(_repId, _doStream);
							repWith2DO.setRepTitle(_doCVAccess2.getRepTitle(_repId));
							repWith2DO.setRepType(_doCVAccess2.getrepType(_repId));
							allThe2DReps.add(repWith2DO);
							_log.debug("enroll 2D rep {}", repWith2DO);
						}
						else {
							repWith2DO.addDO(_doStream);
						}
					}
				}
			}

			jRep2D = runGetDOForUnifiedFormatOnReps(allThe2DReps, (!listofwantedDo2D.isEmpty() ? listofwantedDo2D.get(0) : null), downloadOnlyUpToDate);
			JsonArray jArray = jRep2D.getJsonArray("downloadableDOList");
			allTheDOfilesOnServer.addAll(convertJsonArrayToList(jArray));
			jsonArrayReply.add(jArray);

			// allThe3DReps is reused as the result, so the 2D reps are appended after the 3D ones
			// in the same list.
			allTheReps = allThe3DReps;
			allTheReps.addAll(allThe2DReps);
		}
		else {
			JsonArrayBuilder jsonArrayRep2DReply = Json.createArrayBuilder();
			this._downloadReport.add("2DObjects", jsonArrayRep2DReply.build());
			allTheReps = allThe3DReps;
		}
		return allTheReps;
	}

	/**
	 * A stream matches when the requested list holds either its stream id or its format. For
	 * example, a requested list ["X"] matches a stream whose format is "X", whatever its stream
	 * id.
	 */
	private boolean formatMatch(IENODOStream doStream, List<String> listofwantedDo) {
		String streamFormat = doStream.getFormat();
		String streamUnifiedFormat = doStream.getStreamId();
		_log.debug("unifiedformat={}, format={}, requested = {}", streamUnifiedFormat, streamFormat, listofwantedDo);
		if (listofwantedDo.contains(streamUnifiedFormat) || listofwantedDo.contains(streamFormat))
			return true;
		return false;
	}

	/**
	 * Order matters: names are updated first, files are renamed to them, then the report is
	 * written, all before zipping, because CreateFullZip deletes every file it adds. Returns a 500
	 * response if zipping fails.
	 */
	public Response generateDownloadTicketOnRep(List<RepWith1DO> allTheReps, Path dirToZipped, boolean downloadOnlyUpToDate) {
		Response response = null;
		List<String> filesForZip = new ArrayList<String>();

		// Update the RepWith1DO with file new name before creating the Report File.
		ENODOCommon doCommon = new ENODOCommon(_Context);
		// renameFilesWithNewName uses each stream's getTitle() as the new file name, so the names
		// are updated before it runs.
		doCommon.UpdateRepWith1DOwithnewDOName(allTheReps);
		try {
			// Uses workingDir, which the request handler set to the same folder as dirToZipped. A
			// failed rename is only logged, and zipping goes on with the files as they are.
			renameFilesWithNewName(workingDir.toString(), allTheReps);
		}
		catch (IOException e) {
			_log.debug("Exception occured while renaming downloaded Derived Output files - {} ", e.getLocalizedMessage());
			e.printStackTrace();
		}

		// Create the report file and close it before adding it to the ZIP
		String reportFile = createDownloadReport(workingDir, allTheReps, downloadOnlyUpToDate);
		// filesForZip only drives the passes of CreateFullZip, which zips every file in the
		// folder. If the report could not be written, this entry is null and the zip holds only
		// the downloaded files.
		filesForZip.add(reportFile);

		try {
			response = CreateFullZip(workingDir, filesForZip, allTheReps);
		}
		catch (IOException e) {
			_log.debug("Exception occured while creating zip folder for downloaded Derived Output files - {} ", e.getLocalizedMessage());
			e.printStackTrace();
			response = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
		}

		return response;
	}

	/**
	 * For each regular file in the folder, a stream whose getName() equals the file name, ignoring
	 * case, moves that file to a sibling named after the stream's getTitle(). The Files.exists
	 * check stops a second matching stream from moving a file that was already renamed, since file
	 * still holds the old path.
	 */
	private void renameFilesWithNewName(String workingDir, List<RepWith1DO> allTheReps) throws IOException {
		// Backslashes become forward slashes before the folder is listed.
		String strDirectory = workingDir.replaceAll("\\\\", "/");
		File dir = new File(strDirectory);
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				for (RepWith1DO repWith1DO : allTheReps) {
					for (IENODOStream stream : repWith1DO.getAllDOStreams()) {
						if (stream != null) {
							String origDOFileName = stream.getName();
							Path oldName = Paths.get(file.getPath());

							if (Files.exists(oldName) && (file.getName().equalsIgnoreCase(origDOFileName))) {
								Path newName = Paths.get(stream.getTitle());
								_log.debug("About to rename an entry from working dir File {}", oldName.toUri());
								Files.move(oldName, oldName.resolveSibling(newName), StandardCopyOption.ATOMIC_MOVE);
								_log.debug("File successfully renamed as {}", newName);
							}
						}
						else {
							_log.debug("Rename is skipped for rep id:{} (null IENODOStream)", repWith1DO.getRepId());
						}
					}
				}
			}
		}
	}

	/**
	 * Asks XCAD access for drawings tied to the usage map, indexes their reference ids in
	 * _doCVAccess2 and returns its 2D reps in wantedFormat. A failure in the indexing or the rep
	 * lookup is logged and yields null, which the caller treats as no pointing drawings. A failure
	 * in RunGetXCADDrawings is not caught here.
	 */
	private List<RepWith1DO> EnrollPointingDrawingsCV2(ENODOXCADAccess xCADAccess, Map<String, String> refIDVusageMap, String wantedFormat) {
		List<String> refIds = null;

		Map<String, ArrayList<String>> refVUA = xCADAccess.RunGetXCADDrawings(refIDVusageMap);
		List<RepWith1DO> allPointingDwgs = null;

		refIds = new ArrayList<String>(refVUA.keySet());
		try {
			Map<String, String> refToRepMap = _doCVAccess2.retrieveAllDOsfromIndex(refIds);
			_log.debug("refToRepMap {} ", refToRepMap);
			allPointingDwgs = _doCVAccess2.getRepByType("2D", wantedFormat);
		}
		catch (Exception e) {
			_log.debug("Exception in EnrollPointingDrawings ", e);
		}
		return allPointingDwgs;
	}

	protected List<String> convertJsonArrayToList(JsonArray jsonFormatList) {
		// a missing array gives an empty list
		int nbElements = (jsonFormatList != null) ? jsonFormatList.size() : 0;
		List<String> reply = new ArrayList<String>(nbElements);
		for (int i = 0; i < nbElements; i++) {
			// getString throws ClassCastException on a non-string element, which the request
			// handler answers with a 500.
			String elt = jsonFormatList.getString(i);
			reply.add(elt);
		}
		return reply;
	}

	/**
	 * Builds two index-aligned lists, one root reference and one filter per selection, and hands
	 * them to subAssemblyScope. An empty selections array throws, which the request handler
	 * reports as a 500.
	 */
	private Map<String, String> expandQueryToRetrieveRepswithCV2(JsonArray selections) throws Exception {
		_log.debug(" expandQueryToRetrieveRepswithCV2 - entering");
		int nbSelection = selections.size();

		if (0 == nbSelection)
			throw new Exception("At least one node needs to be selected");

		List<String> rootRefs = new ArrayList<String>(nbSelection);

		JsonArrayBuilder filters = Json.createArrayBuilder();
		JsonObject filter = null;

		for (int selID = 0; selID < nbSelection; selID++) {
			JsonObject inObj = selections.getJsonObject(selID);
			String rootRef;

			// The root is the "root" value when present and non-empty, otherwise the first element
			// of the first path, so {"paths":[["R","S"]]} gives "R".
			rootRef = (inObj.containsKey("root")) ? inObj.getString("root") : null;
			if ((rootRef == null) || rootRef.isEmpty())
				rootRef = inObj.getJsonArray("paths").getJsonArray(0).getString(0);

			rootRefs.add(rootRef);

			// A selection without a filter gets {"all":1}, so every selection adds exactly one
			// filter and both lists keep the same length.
			if (inObj.containsKey("filter"))
				filter = inObj.getJsonObject("filter");
			else {
				JsonObjectBuilder filterBuilder = Json.createObjectBuilder();
				filterBuilder.add("all", 1);
				filter = filterBuilder.build();
			}
			filters.add(filter);
		}
		JsonArray _filters = filters.build();

		Map<String, String> repRefMap = _doCVAccess2.subAssemblyScope(rootRefs, _filters, true);
		_log.debug("refToRepMap :{}", repRefMap);
		return repRefMap;
	}

	/**
	 * Downloads the reps' streams into workingDir and wraps the file names as
	 * {"downloadableDOList":[...],"reportInfo":{"format":format}}. Both callers pass the first
	 * entry of a non-empty list, so format is not null here; JsonObjectBuilder.add would reject a
	 * null.
	 */
	protected JsonObject runGetDOForUnifiedFormatOnReps(List<RepWith1DO> listOfRep, String format, boolean downloadOnlyUpToDate) throws CommonWebException {
		_log.debug("runGetDOForUnifiedFormatOnReps STARTS");
		JsonArrayBuilder jReport = Json.createArrayBuilder();
		JsonObjectBuilder reportInfo = Json.createObjectBuilder();
		reportInfo.add("format", format);
		_log.debug("repwith1DO list {}", listOfRep.toString());

		List<String> allDoOnServer = DownloadDO(workingDir.toString(), listOfRep, downloadOnlyUpToDate);

		if (allDoOnServer != null && !allDoOnServer.isEmpty()) {
			for (int i = 0; i < allDoOnServer.size(); i++) {
				jReport.add(allDoOnServer.get(i));
			}
		}

		return Json.createObjectBuilder().add("downloadableDOList", jReport).add("reportInfo", reportInfo).build();

	}

	/**
	 * Gathers every stream of every rep, asks for transfer tickets and checks out each ticket's
	 * files with the session's cookie string and host. It returns the file names listed by the
	 * tickets, in ticket order.
	 */
	private List<String> DownloadDO(String destinationDir, List<RepWith1DO> repWithDOList, boolean downloadOnlyUpToDate) throws CommonWebException {
		List<IENODOStream> _allDo = new ArrayList<IENODOStream>(repWithDOList.size());
		for (RepWith1DO _rep : repWithDOList) {
			String _repTitle = _rep.getRepTitle();
			for (IENODOStream _do : _rep.getAllDOStreams()) {
				// With the flag set, a stream whose getSynchroStatus() is false is skipped. With
				// the flag clear, every stream is kept.
				if (downloadOnlyUpToDate == true && _do.getSynchroStatus() == false) {
					_log.debug("DO with title {} is not synchronized and downloadUptoDate is {}", _repTitle, downloadOnlyUpToDate);
				}
				else
					_allDo.add(_do);
			}
		}
		try {
			List<DownloadTicketData> ticketDataList = derivedOuptutManagement.getDerivedOutputTicket(_allDo);
			List<String> downloadedDO = new ArrayList<String>(ticketDataList.size());

			for (DownloadTicketData downloadTicketData : ticketDataList) {
				_log.debug("Inside for loop to download tickets {}", downloadTicketData.toString());
				String transferTicket = downloadTicketData.getTicket();
				String baseUrl = downloadTicketData.getActionURL();
				List<String> allFilenames = downloadTicketData.getFilenames();
				// A new output source is built for each ticket from destinationDir and that
				// ticket's file names, and is passed to the checkout.
				ENODODownloadOutputStreamSource stream = new ENODODownloadOutputStreamSource(destinationDir, allFilenames);
				String targetHostName = _Context.getSession().getHost();
				FcsClient.checkout(transferTicket, baseUrl, _Context.getSession().getCookieString(), null, stream, targetHostName, FcsClient.NULL_MONITOR, true);
				for (int i = 0; i < allFilenames.size(); i++) {
					downloadedDO.add(allFilenames.get(i));
				}

			}

			return downloadedDO;
		}
		catch (Exception exc) {
			_log.error("Exception while retreiving derived output ticket", exc);
			// The request fails rather than answering a zip without the outputs.
			throw new CommonWebException("cannot download the derived outputs", exc);
		}
	}

	/**
	 * Writes DOReport.xml into dir and returns its path, or logs an IO or XML error and returns
	 * null. The try-with-resources closes the file before the path is returned, so the zip reads a
	 * complete report.
	 */
	private String createDownloadReport(Path dir, List<RepWith1DO> allTheReps, boolean downloadOnlyUpToDate) {
		_log.debug("CreateDownloadReport in dir {}", dir);
		_log.debug("allTheReps {} syncOnly {}", allTheReps, downloadOnlyUpToDate);
		String reportFilename = dir + "/" + "DOReport.xml";

		try (FileOutputStream out = new FileOutputStream(reportFilename)) {
			XMLStreamWriter xmlWriter = RepWith1DO.initXMLWriter(out);

			Map<String, RepWith1DO> writtenInFile = new HashMap<String, RepWith1DO>(allTheReps.size());
			for (RepWith1DO rep : allTheReps) {
				for (IENODOStream doStream : rep.getAllDOStreams()) {
					if (downloadOnlyUpToDate && !doStream.getSynchroStatus())
						continue;

					// Each rep id is written once, from its first entry, and only once one of its
					// streams passes the up-to-date filter; a rep whose streams are all filtered
					// out is absent from the report.
					if (!writtenInFile.containsKey(rep.getRepId())) {
						writtenInFile.put(rep.getRepId(), rep);
						rep.writeinXMLWrite(xmlWriter, downloadOnlyUpToDate);
					}
				}
			}

			RepWith1DO.endXMLWriter(xmlWriter);

			_log.debug("prepared the Report file {}", reportFilename);

			return reportFilename;

		}
		catch (IOException e) {
			_log.error("cannot open {} for write", reportFilename, e);
			e.printStackTrace();
		}
		catch (XMLStreamException e) {
			_log.error("error while writing XML in {}", reportFilename, e);
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Zips every regular file directly in dirToZipped into a zip named after the folder plus
	 * ".zip", placed beside the folder, and deletes each file once its bytes are written. The
	 * finished zip is read into memory and returned as an application/zip attachment. Deleting the
	 * now empty folder and the zip file is then attempted, and failures are only logged.
	 */
	private Response CreateFullZip(Path dirToZipped, List<String> filesForZip, List<RepWith1DO> allTheReps) throws IOException {

		String zipName = dirToZipped.toString() + ".zip";
		_log.debug("CreateFullZip with name {}", zipName);
		FileOutputStream fos = new FileOutputStream(zipName);
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos));
		// The outer loop runs once per filesForZip entry, and each pass zips the whole folder;
		// with the single report entry passed in, that makes one pass.
		for (String f : filesForZip) {
			File folder = new File(dirToZipped.toString());
			File[] listOfFiles = folder.listFiles();

			for (File file : listOfFiles) {
				if (file.isFile()) {
					// Entries use bare file names, so the zip is flat and subfolders are not
					// included.
					zipOut.putNextEntry(new ZipEntry(file.getName()));
					FileInputStream fis = new FileInputStream(file);

					byte[] buffer = new byte[1024];
					int len;
					while ((len = fis.read(buffer)) >= 0) {
						zipOut.write(buffer, 0, len);
					}
					fis.close();
					if (file.delete()) { // delete the file from the dir once it is in the zip
						_log.debug("File {} deleted successfully after adding in ZIP", f);
					}
					else {
						_log.debug("Failed to delete the file {}", f);
					}
				}

			}

		}
		// Closing the zip stream completes the archive, so it must happen before the zip file is
		// read back.
		zipOut.close();
		fos.close();
		File file = new File(zipName);
		FileInputStream s = new FileInputStream(file);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte data[] = new byte[16 * 1024];
		int nRead = 0;

		while ((nRead = s.read(data, 0, data.length)) != -1) {
			byteArrayOutputStream.write(data, 0, nRead);
		}
		// The bytes are copied into the response before the file is deleted, so the deletion below
		// does not change the answer.
		Response.ResponseBuilder responseBuilder = Response.ok(byteArrayOutputStream.toByteArray(), "application/zip");
		responseBuilder.header("Content-Disposition", "attachment;filename=\"" + file.getName() + "\";");
		Response response = responseBuilder.build();
		byteArrayOutputStream.flush();
		byteArrayOutputStream.close();
		s.close();
		File tempFolder = new File(dirToZipped.toString());
		// try to delete the existing zip folder in server file system after a successful
		// response
		try {
			// File.delete removes a directory only when it is empty, which holds once every file
			// was deleted after zipping.
			if (tempFolder.delete()) {
				_log.debug("Directory {} deleted successfully after adding in ZIP", tempFolder);
			}
			else {
				_log.debug("Failed to delete the directory {}", tempFolder);
			}
			if (file.delete()) {
				_log.debug("ZIP File {} deleted successfully.", file);
			}
			else {
				_log.debug("Failed to delete the zip file {}", file);
			}

		}
		catch (Exception ec) {
			_log.error("Exception while deleting zip folder in server {}", ec.getLocalizedMessage());
		}

		return response;
	}

}
