/*
 * Shows a dialog that the user cannot dismiss, which downloads one range model zip through the
 * platform DownloadManager and unpacks it into the app's external courses folder. It then rewrites
 * courses.txt so that it lists only that course. onStart reads name, path and size from the
 * arguments and calls DownloadCourse. DownloadCourse clears the other course folders, then polls
 * the download status on a background thread and posts progress to the dialog's bar. On success it
 * calls UnpackCourse on the UI thread, which extracts on another thread and then writes the list
 * back on the UI thread. A static flag links the cancel button to the polling thread, and the
 * ending paths return through the activity's StartApp.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRangeCourse extends DialogFragment {

	/**
	 * Filled from the fragment arguments in onStart. The size is used only as the size value
	 * written to courses.txt.
	 */
	private String mCourseName;
	private String mCoursePath;
	private int mCourseSize;

	/**
	 * Static so the cancel button's listener and the polling thread read the same flag.
	 * DownloadCourse resets it at the start of each download, and a cancel leaves it true.
	 */
	private static boolean sCancelDownload;

	/**
	 * The single cancel button raises the flag for the polling thread and hands control back to
	 * the activity at once, without waiting for the thread to notice.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    AlertDialog d = builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_download_vg_course, null))
	    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	sCancelDownload = true;
                        ((ZalvetixActivity) DownloadRangeCourse.this.getActivity()).StartApp();
	                }
	            }).create();

	    // Back presses and outside touches don't close the dialog, so it ends through the cancel
	    // button or the code's own dismiss calls.
	    this.setCancelable(false);
	    d.setCanceledOnTouchOutside(false);
	    
	    return d;
	}

	@Override
    public void onStart() {
        super.onStart();
        // The arguments must carry mCourseName, mCoursePath and mCourseSize; a missing int key
        // reads as 0.
        Bundle bundle = this.getArguments();
        mCourseName = bundle.getString("mCourseName");
        mCoursePath = bundle.getString("mCoursePath");
        mCourseSize = bundle.getInt("mCourseSize");

        ((TextView) getDialog().findViewById(R.id.tvDownloadVGCourseHeader)).setText("Downloading range model...");

        DownloadCourse(mCourseName, mCoursePath, mCourseSize);
    }

    private void DownloadCourse(String courseName, String coursePath, int courseSize) {
    	// Reset here so that a cancel from an earlier download doesn't stop this one at its first
    	// status check.
    	sCancelDownload = false;
    	File fPaths = new File(this.getActivity().getApplicationContext().getExternalFilesDir(null), "courses/");
    	/**
    	 * Start by clearing all potential other courses except for virtual_golf!
    	 */
    	if (fPaths.isDirectory()) {
    		for (File inFile : fPaths.listFiles()) {
    			if (!inFile.getName().equals("virtual_golf")) {
    				deleteRecursiveDirectory(inFile);
    			}
    		}
    	}
    	
    	// Polling runs on its own thread because it sleeps between queries, and every view change
    	// is posted back with runOnUiThread.
    	Thread tdownload = new Thread(new Runnable() {
    		public void run() {
    			boolean bDownloadFailed = true;
    	    	
    			String urlpath = "http://courses.example:7080/";
    			// For example, path p and name c give the base URL followed by p/c.zip, which is
    			// stored as courses/c.zip under the app's external files folder.
    			String finalurl = urlpath + coursePath + "/" + courseName + ".zip";
    	    	
    			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(finalurl));
    			request.setTitle("Range model download")
    			       .setDescription("")
    			       .setDestinationInExternalFilesDir(DownloadRangeCourse.this.getActivity().getApplicationContext(), "courses", courseName + ".zip");
    			DownloadManager manager = (DownloadManager) DownloadRangeCourse.this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    			
    			// Every query and remove below refers to the id returned here.
    			long id = manager.enqueue(request);
    			
    			DownloadManager.Query q = new DownloadManager.Query();
    			q.setFilterById(id);
    			Cursor cursor = null;
    			boolean loop = true;
    			// Each pass reads this download's row. Pending or paused states reach the close at
    			// the bottom and query again without sleeping.
    			while (loop) {
    				cursor = manager.query(q);
    				if (cursor.moveToFirst()) {
    					int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
    					int status = cursor.getInt(statusColumn);
    				
    					// The failed request is removed on the UI thread, and the loop ends with
    					// the failure flag set, so the code after the loop returns to the app.
    					if (status == DownloadManager.STATUS_FAILED) {
    						bDownloadFailed = true;
    						int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
    						cursor.close();
    						
    						DownloadRangeCourse.this.getActivity().runOnUiThread(new Runnable() {
    							public void run() {
    		  					    manager.remove(id);
    							}
    						});
    						
    						break;
    					} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
    	    				cursor.close();

    						// A success that arrives after a cancel is not unpacked.
    						if (sCancelDownload == false) {
    							bDownloadFailed = false;
    							
    							DownloadRangeCourse.this.getActivity().runOnUiThread(new Runnable() {
    								public void run() {
		    							((TextView) DownloadRangeCourse.this.getDialog().findViewById(R.id.tvDownloadVGCourseHeader)).setText("Installing range model...");
    								}
    							});
    	    				
		    					try {
		    						// Waits half a second after posting the header change before
		    						// it fills the bar and unpacks.
		    						Thread.sleep(500);
		    					} catch (InterruptedException e) {
		    						e.printStackTrace();
		    					}
    							
	    						try {
	    							DownloadRangeCourse.this.getActivity().runOnUiThread(new Runnable() {
	    								public void run() {
	    									((ProgressBar) DownloadRangeCourse.this.getDialog().findViewById(R.id.pbDownloadVGCourseProgress)).setMax(100);
	    									((ProgressBar) DownloadRangeCourse.this.getDialog().findViewById(R.id.pbDownloadVGCourseProgress)).setProgress(100);
	    									
											// Runs on the UI thread because UnpackCourse first
											// disables the dialog's cancel button; the extraction
											// itself moves to another thread.
											UnpackCourse("courses", courseName, courseSize);
	    								}
	    							});
    							
	    						} catch (NullPointerException e) {
	    							// getActivity() returns null once the fragment is detached.
	    							// Catching the NullPointerException lets the loop break
	    							// normally instead of ending the thread with an exception.
	    							Log.v("Zalvetix", "Caught null pointer exception!");
	    						}
    						}
    						break;
    					} else if (status == DownloadManager.STATUS_RUNNING) {
    	    				
    						int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
    						int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
    						
    						if (sCancelDownload == false) {
    							DownloadRangeCourse.this.getActivity().runOnUiThread(new Runnable() {
    								public void run() {
    									// Keep the count just below the total so a running download is shown below 100% before rounding.
    		    						float downloadProgress = (float) (bytes_downloaded == bytes_total ? bytes_downloaded - 1 : bytes_downloaded) / bytes_total;
    		    						// For example, 500 of 1000 bytes gives 0.5, and 0.5 * 100
    		    						// + 0.5 = 50.5, truncated to 50. 1000 of 1000 counts as
    		    						// 999 and still gives 100. A zero total shows 0, and a
    		    						// negative ratio clamps to 0.
    		    						int iDownloadProgress = bytes_total != 0 ? Math.max(0, (int) (downloadProgress * 100 + 0.5f)) : 0;
    		    				
    					    	    	((ProgressBar) DownloadRangeCourse.this.getDialog().findViewById(R.id.pbDownloadVGCourseProgress)).setMax(100);
    			        				((ProgressBar) DownloadRangeCourse.this.getDialog().findViewById(R.id.pbDownloadVGCourseProgress)).setProgress(iDownloadProgress);
    								}
    							});
    						} else {
    							// When cancelled mid-download, the request is removed and a later
    							// pass finds an empty cursor, which ends the loop.
    							bDownloadFailed = true;
    							Log.v("Zalvetix", "Removed a download...");
    							manager.remove(id);
    						}
    						
		        			try {
		    					// Only the running state sleeps, which gives a 100 ms poll
		    					// interval while bytes arrive.
		    					Thread.sleep(100);
		    				} catch (InterruptedException e) {
		    					e.printStackTrace();
		        			}
    					}
    					// Download still in progress: poll again
    					cursor.close();
    				} else {
    					// The download is no longer known to the download manager
						manager.remove(id);
						cursor.close();
						
						break;
    				}
	    		}
	    		
	    		Log.v("Zalvetix", "Download done. (success or cancelled)");
	    		// A real failure, or a download that vanished from the manager, returns to the app
	    		// and closes the dialog. A cancel skips this step because its button already
	    		// called StartApp.
	    		if (bDownloadFailed) {
	    			if (DownloadRangeCourse.this.sCancelDownload == false) {
						DownloadRangeCourse.this.getActivity().runOnUiThread(new Runnable() {
							public void run() {
		    		    		((ZalvetixActivity) DownloadRangeCourse.this.getActivity()).StartApp();
			    	    		DownloadRangeCourse.this.getDialog().dismiss();
							}
						});
	    			}
	    		}
	    	}
    	});

    	tdownload.start();
    }

    /**
     * Must be called on the UI thread, because it touches the dialog's button before it starts the
     * extraction thread.
     */
    private void UnpackCourse(String coursePath, String courseName, int courseSize) {
    	// Disable cancel button
    	((AlertDialog) this.getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setEnabled(false);
    	
    	Thread tunzipping = new Thread(new Runnable() {
    		public void run() {
    			try {
    				  //get the zip file content
    				  String real_path = "";
    				  File zip_file = new File(DownloadRangeCourse.this.getActivity().getApplicationContext().getExternalFilesDir(null) + "/" + coursePath + "/" + courseName + ".zip");

    				  File dir = new File(DownloadRangeCourse.this.getActivity().getApplicationContext().getExternalFilesDir(null) + "/" + coursePath + "/" + courseName);
    				  // Removes an older unpacked copy of this course so that no stale files stay
    				  // mixed with the new ones.
    				  if (dir.isDirectory()) {
    					  deleteRecursiveDirectory(dir);
    				  }

  		   	      	  // Entries resolve against the folder that holds the zip, not against dir, so
  		   	      	  // an entry c/map.bin lands in the course folder when the name is c.
  		   	      	  String path = dir.getParentFile().getAbsolutePath() + "/";

  		   	      	  InputStream is = new FileInputStream(zip_file.getAbsolutePath());
  		   	      	  ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
  		   	      	  ZipEntry ze = null;
  		   			  byte[] buffer = new byte[1024];
  		   			  int count;

  		   	      	  while ((ze = zis.getNextEntry()) != null) {
  		   	      		  // zapis do souboru
  		   	      		  String filename = ze.getName();
  		   	      		  // An entry that would land outside that folder throws IOException. The
  		   	      		  // catch below then ends the extraction and leaves the files written so
  		   	      		  // far in place.
  		   	      		  File entryFile = resolveZipEntry(new File(path), filename);

  		   	      		  // Need to create directories if not exists, or
  		   	      		  // it will generate an Exception...
  		   	      		  if (ze.isDirectory()) {
  		   	      			  if (real_path.length() == 0) {
  		   	      				  real_path = filename;
  		   	      			  }
  		   	      			  entryFile.mkdirs();
  		   	      			  continue;
  		   	      		  }

  		   	      		  File fz = entryFile.getParentFile();
  		   	      		  // Archives may list files without their directory entries, so parent
  		   	      		  // folders are created before each file is opened.
  		   	      		  if (fz.exists() == false) {
  		   	      			  fz.mkdirs();
  		   	      		  }

  		   	      		  FileOutputStream fout = new FileOutputStream(entryFile);

  		   	      		  // cteni zipu a zapis
  		   	      		  while ((count = zis.read(buffer)) != -1) {
  		   	      			  fout.write(buffer, 0, count);
  		   	      		  }

  		   	      		  fout.close();
  		   	      		  zis.closeEntry();
  		   	      	  }
  		   	      	  zis.close();
    			} catch (IOException e) {
    				// Invalid or missing zip file: back out to the app.
    				e.printStackTrace();

    				((ZalvetixActivity) DownloadRangeCourse.this.getActivity()).StartApp();
    	    		DownloadRangeCourse.this.dismiss();

    				return;
    			}

    			// Runs only after every entry has been extracted, because an IOException above
    			// returns before this point.
    			DownloadRangeCourse.this.getActivity().runOnUiThread(new Runnable() {
    				public void run() {
   						// Replace the courses file with an entry for this course only.
		  			    String path = DownloadRangeCourse.this.getActivity().getApplicationContext().getExternalFilesDir(null) + "/courses/";
		  			    File courses_file = new File(path + "courses.txt");

		  			    try {
		  			    	if (courses_file.exists() && courses_file.isFile()) {
		  			    		courses_file.delete();
		  			    	}

		  			    	JSONObject json_obj = new JSONObject();
		  			    	JSONArray courses = new JSONArray();
		  			    	json_obj.put("courses", courses);

		  			    	// The list holds one object with keys name, file and size. For name c
		  			    	// and size 42 these are c, c.zip and 42, inside a courses array.
		  			    	JSONObject course_obj = new JSONObject();
		  			    	course_obj.put("name", courseName);
		  			    	course_obj.put("file", courseName + ".zip");

		  			    	File zipfiletodelete = new File(path + courseName + ".zip");

		  			    	course_obj.put("size", courseSize);

		  			    	courses.put(course_obj);

		  			    	JSONObject json_obj2 = new JSONObject();
		  			    	json_obj2.put("courses", courses);
		  			    	String json_string = json_obj2.toString();
		  			    	FileOutputStream fout = new FileOutputStream(courses_file.getAbsolutePath());
		  			    	fout.write(json_string.getBytes());
		  			    	fout.close();

		  			    	// The zip is deleted only after courses.txt is written; any exception
		  			    	// above skips this step and leaves the zip on disk.
		  			    	zipfiletodelete.delete();

		  			    	((ZalvetixActivity) DownloadRangeCourse.this.getActivity()).StartApp();
		  			    	DownloadRangeCourse.this.dismiss();
		  			    } catch (FileNotFoundException e) {
		  					e.printStackTrace();
		  			    	((ZalvetixActivity) DownloadRangeCourse.this.getActivity()).StartApp();
		  			    	DownloadRangeCourse.this.dismiss();
		  				} catch (JSONException e) {
		  					e.printStackTrace();
		  			    	((ZalvetixActivity) DownloadRangeCourse.this.getActivity()).StartApp();
		  			    	DownloadRangeCourse.this.dismiss();
		  				} catch (IOException e) {
							e.printStackTrace();
		  			    	((ZalvetixActivity) DownloadRangeCourse.this.getActivity()).StartApp();
		  			    	DownloadRangeCourse.this.dismiss();
						}
	    			}
    			});
    			return;
    		}
    	});

    	tunzipping.start();
    }
    
    /**
     * Compares canonical paths, which resolve .. parts, so the entry ../x under the base
     * /f/courses becomes /f/x and is refused. The separator added to the prefix keeps a sibling
     * such as /f/courses2 from passing as inside /f/courses.
     */
    private File resolveZipEntry(File baseDir, String entryName) throws IOException {
        File target = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Deletes children before the node itself, because File.delete does not remove a non-empty
     * directory. The results of delete are not checked.
     */
    private void deleteRecursiveDirectory(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursiveDirectory(child);
        	}
        }
        fileOrDirectory.delete();
    }

    /**
     * Returns a copy without the element at pos; [a, b, c] with pos 1 gives [a, c], and a pos
     * outside the range copies every element. If get throws, the partly built copy is returned.
     */
    private JSONArray RemoveJSONArray(JSONArray jarray, int pos) {
        JSONArray Njarray = new JSONArray();
        try {
            for (int i = 0; i < jarray.length(); i++) {
                if (i != pos)
                    Njarray.put(jarray.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Njarray;
    } 
}
