// Placeholder for the ad measurement (OM SDK) service script that the ads module would inject into ad
// web views; the measurement library is a stand-in here, so the script does nothing.
