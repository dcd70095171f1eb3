// Small stand-in for the progress-dialog library's second loading dialog, written from the
// project's calls: the project only calls CustomProgressDialog2.stopLoading(), which (inherited)
// closes the loading dialog this stand-in shows.
package com.bigkoo.progressview;

public class CustomProgressDialog2 extends CustomProgressDialog {
}
