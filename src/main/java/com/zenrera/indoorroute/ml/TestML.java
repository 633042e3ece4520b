/*
 * Trains a small multilayer perceptron on the four XOR points and checks it. run builds the four
 * input pairs and their 0/1 labels, then hands them to mlp as both training and test data. mlp
 * trains with backpropagation, predicts the same points and logs the output. It then saves the
 * network to an XML file, loads it into a fresh network and predicts again, so the two logged
 * prediction matrices should match.
 */
package com.zenrera.indoorroute.ml;

import com.zenrera.indoorroute.Log;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_highgui;
import org.bytedeco.javacpp.opencv_ml;

public class TestML {
	boolean plotSupportVectors=true;
	int numTrainingPoints = 200;
	int numTestPoints = 2000;
	int size = 200;
	int eq = 0;


	/**
	 * Each row of trainingData needs a matching row in trainingClasses. The prediction matrix is
	 * sized from testClasses, so testClasses must have one row per testData row.
	 */
	void mlp(opencv_core.CvMat trainingData,opencv_core.CvMat trainingClasses,opencv_core.CvMat testData,opencv_core.CvMat testClasses)
	{
	    // Layer sizes go in a 32-bit integer column: 2 inputs for the two data columns, 10 hidden
	    // neurons, and 1 output for the single class column.
	    opencv_core.CvMat layers = Utils.createCvMat(3, 1, opencv_core.CV_32SC1);

	    Log.println(1,"trainingData =\n" + trainingData+" \n type = "+trainingData.matType()+" CV_32F=" + opencv_core.CV_32F + " CV_32FC1="+opencv_core.CV_32FC(1)+" r= "+trainingData.rows());
	    Log.println(1,"trainingClasses =\n" + trainingClasses+" \n type = "+trainingClasses.matType()+" r= "+trainingClasses.rows());

	    opencv_core.cvSet1D(layers, 0, opencv_core.cvScalar(2.0));
	    opencv_core.cvSet1D(layers, 1, opencv_core.cvScalar(10.0));
	    opencv_core.cvSet1D(layers, 2, opencv_core.cvScalar(1.0));

	    Log.println(1,"layers =\n" + layers+" \n type = "+layers.type());

	    //setting params for training algo
	    opencv_ml.CvANN_MLP ann=new opencv_ml.CvANN_MLP();
	    opencv_ml.CvANN_MLP_TrainParams params=new opencv_ml.CvANN_MLP_TrainParams();
	    opencv_core.CvTermCriteria criteria=new opencv_core.CvTermCriteria();
	    criteria.max_iter(100000);
	    criteria.epsilon(0.00001f);
	    // Training stops at whichever comes first: 100000 iterations, or a change smaller than
	    // 0.00001.
	    criteria.type(opencv_core.CV_TERMCRIT_ITER | opencv_core.CV_TERMCRIT_EPS);
	    params.train_method(opencv_ml.CvANN_MLP_TrainParams.BACKPROP);
	    params.term_crit(criteria);


	    // create sets up the layers and their weights, so it must run before train.
	    ann.create(layers);

	    Log.println(1,"mpl create complete");
	    long startTicks=System.currentTimeMillis();
	    // Flags 0 means training starts from freshly initialised weights and OpenCV scales both
	    // inputs and outputs. The int it returns is only logged.
	    int z=ann.train(trainingData,trainingClasses,null,null,params,0);
	    long endTicks=System.currentTimeMillis();
	    Log.println(1,"train complete (" + z+ ") in "+(endTicks-startTicks));

		// The same matrix receives both predictions, so the second one overwrites the first.
		opencv_core.CvMat predicted = Utils.createCvMat(testClasses.rows(), 1, opencv_core.CV_32FC1);
	    ann.predict(testData, predicted);
	    Log.println(1,"predicted =\n" + predicted);

	    // Saved under the node name "mlp" in the working directory. load must use the same file
	    // and node name to find it.
	    ann.save("mpl.xml","mlp");
	    ann=new opencv_ml.CvANN_MLP();
		ann.load("mpl.xml","mlp");
	    startTicks=System.currentTimeMillis();
	    ann.predict(testData, predicted);

	    Log.println(1,"predicted2 =\n" + predicted);

	}

	public boolean run()
	{
	    // XOR table as filled below: (0,0)->0, (1,1)->0, (1,0)->1, (0,1)->1.
	    opencv_core.CvMat trainingData = Utils.createCvMat(4,2,opencv_core.CV_32FC1);
	    opencv_core.CvMat trainingClasses = Utils.createCvMat(4,1,opencv_core.CV_32FC1);

	    opencv_core.CvMat testData = Utils.createCvMat(4,2,opencv_core.CV_32F);

	    //XOR training data and its class labels
	    opencv_core.cvSet2D(trainingData, 0, 0, opencv_core.cvScalar(0f)); opencv_core.cvSet2D(trainingData, 0, 1, opencv_core.cvScalar(0f));
	    opencv_core.cvSet1D(trainingClasses, 0, opencv_core.cvScalar(0f));

	    opencv_core.cvSet2D(trainingData, 1, 0, opencv_core.cvScalar(1f)); opencv_core.cvSet2D(trainingData, 1, 1, opencv_core.cvScalar(1f));
	    opencv_core.cvSet1D(trainingClasses, 1, opencv_core.cvScalar(0f));

	    opencv_core.cvSet2D(trainingData, 2, 0, opencv_core.cvScalar(1f)); opencv_core.cvSet2D(trainingData, 2, 1, opencv_core.cvScalar(0f));
	    opencv_core.cvSet1D(trainingClasses, 2, opencv_core.cvScalar(1f));

	    opencv_core.cvSet2D(trainingData, 3, 0, opencv_core.cvScalar(0f)); opencv_core.cvSet2D(trainingData, 3, 1, opencv_core.cvScalar(1f));
	    opencv_core.cvSet1D(trainingClasses, 3, opencv_core.cvScalar(1f));


	    // Passing the training set as the test set lets the logged predictions be compared
	    // directly against the known labels.
	    mlp(trainingData,trainingClasses,trainingData,trainingClasses);

	    // Blocks until HighGUI reports a key press, then reports success.
	    opencv_highgui.waitKey();
	    return true;
	}



}
