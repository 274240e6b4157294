/*
 * Keeps the most recent samples, newest first, and drops the oldest once more than capacity are
 * held; sum, average and max rescan the list on each call, and max gives 0 when the window is
 * empty.
 */
package obvera;

import java.util.LinkedList;

public class SampleWindow
{
	private LinkedList samples = new LinkedList();
	private int capacity;
	
	public SampleWindow(int capacity)
	{
		this.capacity = capacity;
	}
	
	public void addSample(double sample)
	{
		samples.addFirst(sample);
		
		while(samples.size() > capacity)
		{
			samples.removeLast();
		}
	}
	
	public double sum()
	{
		double sum = 0;
		
		for(int i = 0; i < samples.size(); i++)
		{
			sum += (Double)samples.get(i);
		}
		
		return sum;
	}
	
	public double average()
	{
		// An empty window gives 0.0 / 0, which is NaN.
		return sum() / size();
	}
	
	public double max()
	{
		double max = 0;
		
		for(int i = 0; i < samples.size(); i++)
		{
			if((Double)samples.get(i) > max || i == 0)
			{
				max = (Double)samples.get(i);
			}
		}
		
		return max;
	}
	
	public int size()
	{
		return samples.size();
	}
}
