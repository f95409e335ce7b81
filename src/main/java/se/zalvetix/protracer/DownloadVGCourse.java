/*
 * Shows a progress dialog that downloads a course zip through the system DownloadManager, unpacks
 * it under the app's external files directory and records it in a JSON course list. onStart reads
 * the course name, path and size from the fragment arguments and calls DownloadCourse.
 * DownloadCourse starts a worker thread that polls the download status in a loop, updates the
 * progress bar on the UI thread and, on success, hands off to UnpackCourse. UnpackCourse extracts
 * the zip on a second thread, then rewrites courses.txt on the UI thread. Outcomes go to
 * ZalvetixLib.downloadCourseCallback. The static flags let the Cancel button or CancelDownloads
 * stop a running download from outside the worker thread.
 */
package se.zalvetix.protracer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a Bundle with mCourseName, mCoursePath and mCourseSize set as arguments before it is
 * shown, because onStart reads all three and uses the name right away.
 */
public class DownloadVGCourse extends DialogFragment {
	/**
	 * Static, so CancelDownloads can reach a running download without a reference to the fragment.
	 * The Cancel button and CancelDownloads set it, the polling loop reads it, and each
	 * DownloadCourse resets it.
	 */
	private static boolean sCancelDownload = false;
	/**
	 * Set only by the Cancel button. When it is true, the worker thread does not dismiss the
	 * dialog itself, because clicking an AlertDialog button already closes the dialog.
	 */
	private static boolean sCancelPressed = false;
	
	private String mCourseName;
	private String mCoursePath;
	private int mCourseSize;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		AlertDialog d = builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_download_vg_course, null))
			// Add action button
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sCancelDownload = true;
					sCancelPressed = true;
				}
			})
			.create();
		
		setCancelable(false); // Set after create()
		// With setCancelable(false), the back key and outside touches cannot close the dialog, so
		// it closes only through the Cancel button or a dismiss from code.
		d.setCanceledOnTouchOutside(false); 
			
		return d;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Bundle bundle = this.getArguments();
		mCourseName = bundle.getString("mCourseName");
		mCoursePath = bundle.getString("mCoursePath");
		mCourseSize = bundle.getInt("mCourseSize");
		
		TextView tv = (TextView)getDialog().findViewById(R.id.tvDownloadVGCourseHeader);
		// Underscores become spaces for display only, e.g. "Old_Links" shows as "Old Links". The
		// raw name is still used for file names.
		String nice_course_name = mCourseName.replaceAll("_", " ");
		tv.setText("Downloading " + nice_course_name + "...");
		
		// Starts a new download each time onStart runs.
		DownloadCourse(mCourseName, mCoursePath, mCourseSize);
	}
	
	private void DownloadCourse(final String courseName, final String coursePath, final int courseSize) {
		// Clears any cancel left over from an earlier dialog, since both flags are shared by all
		// instances.
		sCancelDownload = false;
		sCancelPressed = false; 
		// Deletes a leftover zip from an earlier run so the destination path is free. UnpackCourse
		// later opens this same path.
		File zipfile = new File(getActivity().getApplicationContext().getExternalFilesDir(null) + "/" + courseName + ".zip");
		if (zipfile.exists())
			zipfile.delete();
		
		Thread downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean downloadFailed = true;
				// The URL is built from the path and name, e.g. path "a/b" and name "Old_Links"
				// end in "/a/b/Old_Links.zip".
				String url = "http://courses.example:7080/" + coursePath + "/" + courseName + ".zip"; // TODO: Do we need some error handling if url does not exist?
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setTitle("Virtual golf course download")
				.setDescription("")
				.setDestinationInExternalFilesDir(getActivity().getApplicationContext(), "", courseName + ".zip");
				
				final DownloadManager manager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
				// The returned id is the only handle to the download. It is used for both the
				// status query and the remove calls.
				final long id = manager.enqueue(request);
				
				// Loop and update the progressbar
				DownloadManager.Query q = new DownloadManager.Query();
				q.setFilterById(id);
				while (true) {
					Cursor cursor = manager.query(q);
					// No row means the download is gone, e.g. after the cancel branch removed it.
					// downloadFailed stays true only if that branch never ran.
					if (!cursor.moveToFirst()) {
						manager.remove(id); // Remove the download because of download failure
						cursor.close();
						break;
					}
					
					int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int status = cursor.getInt(columnIndex);

					// A failed download leaves downloadFailed true, so after the loop the failure
					// callback fires and the dialog is dismissed.
					if (status == DownloadManager.STATUS_FAILED) {
						int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
						int reason = cursor.getInt(columnReason);

						cursor.close();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								manager.remove(id);
							}
						});
						break;
					} else if (status == DownloadManager.STATUS_RUNNING || (status == DownloadManager.STATUS_SUCCESSFUL && sCancelDownload)) {
						final int bytes_downloaded;
						final int bytes_total;
						int columnBytesSoFar = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
						bytes_downloaded = cursor.getInt(columnBytesSoFar);
						int columnTotalBytes = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
						bytes_total = cursor.getInt(columnTotalBytes);
						
						if (!sCancelDownload) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ProgressBar pb = (ProgressBar)getDialog().findViewById(R.id.pbDownloadVGCourseProgress);
									pb.setMax(100);
									// The percentage is rounded, e.g. 250 of 1000 bytes gives 25.0
									// + 0.5, which shows as 25. When downloaded equals total, one
									// byte is subtracted first, so 10 of 10 shows 90. A total of 0
									// shows 0.
									pb.setProgress(bytes_total == 0 ? 0 : Math.max( 0, (int)( (((float) (bytes_downloaded == bytes_total ? bytes_downloaded - 1 : bytes_downloaded)) / bytes_total) * 100 + 0.5f) ) );
								}
							});
						} else { // Download was cancelled, also when it had just completed
							// After this remove, the next query finds no row and the loop breaks.
							// downloadFailed is false by then, so no second failure callback
							// follows.
							downloadFailed = false;
							Log.v("Zalvetix", "Removed a download...");
							manager.remove(id);
							try {
								byte[] courseNameBytes = courseName.getBytes("UTF-8");
								// The callback gets the fixed install path, not the coursePath the
								// file was downloaded from.
								byte[] coursePathBytes = "courses/virtual_golf".getBytes("UTF-8");
								ZalvetixLib.downloadCourseCallback(false, courseNameBytes, coursePathBytes);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								ZalvetixLib.downloadCourseCallback(false, new byte[0],  new byte[0]);
							}
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						cursor.close();
					} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
						cursor.close();
						
						// Marked as not failed before the pause, so a cancel during the
						// "Installing" text is reported only once, by the cancel branch.
						downloadFailed = false;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView tv = (TextView)getDialog().findViewById(R.id.tvDownloadVGCourseHeader);
								String nice_course_name = courseName.replaceAll("_", " ");
								tv.setText("Installing " + nice_course_name + "...");
							}
						});
						try { // Sleep some to user to have a chance to read that we are installing the course
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// On the next pass the status is still SUCCESSFUL with sCancelDownload
						// set, so the cancel branch removes the download and reports it.
						if (sCancelDownload) // Cancelled while installing was shown: removed as a cancelled download
							continue;
						// The progress bar is filled and unpacking starts on the UI thread. The
						// loop then ends, and the dialog stays open until UnpackCourse dismisses
						// it.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ProgressBar pb = (ProgressBar)getDialog().findViewById(R.id.pbDownloadVGCourseProgress);
								pb.setMax(100);
								pb.setProgress(100);
								UnpackCourse("courses/virtual_golf", courseName, courseSize);
							}
						});
						break;
					} else if (status != DownloadManager.STATUS_PAUSED) {
						cursor.close();
					} else { // cursor is paused
						cursor.close();
						// TODO: wait for it toto continue
					}
				}
				Log.v("Zalvetix", "Download done. (success or cancelled)");
				if (downloadFailed) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								byte[] courseNameBytes = courseName.getBytes("UTF-8");
								byte[] coursePathBytes = "courses/virtual_golf".getBytes("UTF-8");
								ZalvetixLib.downloadCourseCallback(false, courseNameBytes, coursePathBytes);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								ZalvetixLib.downloadCourseCallback(false, new byte[0],  new byte[0]);
							}
						}
					});
				}
				if (sCancelDownload || downloadFailed) {
					// A cancel through CancelDownloads, or a failure, closes the dialog here. A
					// cancel through the button has already closed it.
					if (!sCancelPressed) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
								public void run() {
								getDialog().dismiss();
							}
						});
					}
				}
			}
		});
		downloadThread.start();
	}
	
	/**
	 * Expects the zip at <external files>/<courseName>.zip and replaces <external
	 * files>/<coursePath>/<courseName>. The course list is only updated after extraction finishes
	 * without an IOException.
	 */
	private void UnpackCourse(final String coursePath, final String courseName, final int courseSize) {
        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
		Thread unzippingThread = new Thread(new Runnable() {
			@Override
			public void run() {

		        try {
		            String real_path = "";
				
				    File zip_file = new File(getActivity().getApplicationContext().getExternalFilesDir(null) + "/" + courseName + ".zip");
		            // Delete existing course (in case it already existed)
		            File dir = new File(getActivity().getApplicationContext().getExternalFilesDir(null) + "/" + coursePath + "/"+ courseName);
		            if (dir.isDirectory()) {
		                deleteRecursiveDirectory(dir);
		            }

		            // Entries are extracted into the parent of the course folder, so the zip is
		            // expected to hold the course folder itself as its top level.
		            String path = dir.getParentFile().getAbsolutePath() + "/";
		            InputStream is;
		            ZipInputStream zis;

		            String filename;
		            is = new FileInputStream(zip_file.getAbsolutePath());
		            zis = new ZipInputStream(new BufferedInputStream(is));
		            ZipEntry ze;
		            byte[] buffer = new byte[1024];
		            int count;

		            // Each directory entry is created, and each file entry is copied in 1024-byte
		            // chunks, creating missing parent folders first.
		            while ((ze = zis.getNextEntry()) != null) {
		                filename = ze.getName();

		                if (ze.isDirectory()) {
		                    File fmd = resolveZipEntry(path, filename);
		                    if (real_path.length() == 0)
		                        real_path = filename;
		                    fmd.mkdirs();
		                    continue;
		                }

		                File file = resolveZipEntry(path, filename);
		                File fz = new File(file.getParent());
		                if (!fz.exists())
		                    fz.mkdirs();

		                FileOutputStream fout = new FileOutputStream(file);
		                while ((count = zis.read(buffer)) != -1)
		                    fout.write(buffer, 0, count);

		                fout.close();
		                zis.closeEntry();
		            }

		            zis.close();
		        } catch(IOException e) {
		            e.printStackTrace();
		            ZalvetixLib.downloadCourseCallback(false, new byte[0], new byte[0]);
                    dismiss();
		            return;
		        }

		        // Add to course file
		        getActivity().runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                // The course list always lives under courses/virtual_golf, whatever
		                // coursePath was passed in.
		                String path = getActivity().getApplicationContext().getExternalFilesDir(null) + "/courses/virtual_golf/";

		                File courses_file = new File(path + "courses.txt");
		                try {
		                    JSONArray courses;
		                    // With no list file, an empty array is used, so the first installed
		                    // course makes a list of one.
		                    if (!courses_file.exists() || !courses_file.isFile()) {
		                        JSONObject root = new JSONObject();
		                        courses = new JSONArray();
		                        root.put("courses", courses);
		                    } else {
		                        Scanner scanner = new Scanner(courses_file);
		                        // The "\Z" delimiter makes next() return the whole file as one
		                        // string for the JSON parser.
		                        String content = scanner.useDelimiter("\\Z").next();
		                        scanner.close();
		                        courses = new JSONObject(content).getJSONArray("courses");

		                        // Removes the first entry with the same name, so reinstalling a
		                        // course replaces its entry instead of adding a duplicate.
		                        for (int i = 0; i < courses.length(); ++i) {
		                            String name = courses.getJSONObject(i).getString("name");
		                            if (name.equals(courseName)) {
		                                courses = RemoveJSONArray(courses, i);
		                                break;
		                            }
		                        }
		                    }

		                    JSONObject course = new JSONObject(); // Create a course object
		                    course.put("name", courseName);
		                    course.put("file", courseName + ".zip");
		                    File zipfiletodelete = new File(getActivity().getApplicationContext().getExternalFilesDir(null) + "/" + courseName + ".zip");
		                    // Stores the size passed in through the fragment arguments, not the
		                    // size of the downloaded file.
		                    course.put("size", courseSize);
		                    
		                    // Add object to array
		                    courses.put(course);

		                    // Save changes
		                    JSONObject root = new JSONObject();
		                    root.put("courses", courses);
		                    String json_string = root.toString();
		                    FileOutputStream fout = new FileOutputStream(courses_file.getAbsolutePath());
		                    fout.write(json_string.getBytes());
		                    fout.close();

		                    // The zip is deleted only after the list is saved. If the save fails,
		                    // the zip is kept and failure is reported instead.
		                    zipfiletodelete.delete();
		                    
		                    byte[] courseNameBytes =  courseName.getBytes("UTF-8");
		                    byte[] coursePathBytes =  coursePath.getBytes("UTF-8");
		                    ZalvetixLib.downloadCourseCallback(true, courseNameBytes, coursePathBytes);
		                    dismiss();
		                } catch (FileNotFoundException e) {
		                    e.printStackTrace();
		                    ZalvetixLib.downloadCourseCallback(false, new byte[0], new byte[0]);
		                    dismiss();
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                    ZalvetixLib.downloadCourseCallback(false, new byte[0], new byte[0]);
		                    dismiss();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                    ZalvetixLib.downloadCourseCallback(false, new byte[0], new byte[0]);
		                    dismiss();
		                }
		            }
		        });
        	}
		});
		unzippingThread.start();
	}
	
    /**
     * Resolves an entry against the base using canonical paths and rejects anything that ends up
     * outside it. For example, with base /x/courses/virtual_golf, the entry "../a" resolves to
     * /x/courses/a and throws, while "Lake/1.dat" is accepted.
     */
    private static File resolveZipEntry(String basePath, String entryName) throws IOException {
        File base = new File(basePath).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return target;
    }

    /**
     * Deletes depth first: children go before their parent, because a directory can only be
     * deleted once it is empty.
     */
    private void deleteRecursiveDirectory(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursiveDirectory(child);
        }

        fileOrDirectory.delete();
    }
    
	/**
	 * Builds a copy without the element at pos, e.g. removing pos 1 from [a,b,c] gives [a,c]. If
	 * an error is caught, the copy so far is returned.
	 */
	private JSONArray RemoveJSONArray(JSONArray jarray, int pos) {
		JSONArray Njarray = new JSONArray();
		try {
			for(int i = 0; i < jarray.length(); i++) {
				if(i != pos)
					Njarray.put(jarray.get(i));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return Njarray;
	}
	
	/**
	 * Sets only the cancel flag, so the worker thread removes the download and dismisses the
	 * dialog itself.
	 */
	public static void CancelDownloads() {
		sCancelDownload = true;
	}
}
