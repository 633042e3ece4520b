package com.zenrera.indoorroute;

//**********************************************
//CLASE SEMAFORO
//**********************************************
public class Semaphore {
	// contenido del semáforo
	private int counter=0;
	//CONSTRUCTOR POR DEFECTO (counter=0)
	public Semaphore () {
		// Counting semaphore built on the object monitor; the count never goes negative.
		super();
	}

	//CONSTRUCTOR CON PARAMETRO (Cuenta inicial del semaforo)
	public Semaphore (int s) {
		super();
		if (s < 0) {
			throw new IllegalArgumentException(s + " < 0");
		}
		counter = s;
	}

	//Libera el semaforo
	public synchronized void release() {
		counter++;
		if (counter > 0) {
			// Every waiter is woken, as one waiting for n may not go on; each rechecks the count in a loop.
			notifyAll();
		}
	}

	//Bloquea el semaforo
	public synchronized void acquire() throws InterruptedException{
		//si el semaforo se encuentra bloqueado el hilo debe esperar
		while (counter == 0) {
			wait(); 
		}
		//al despertar se baja el contador
		counter--;
	}

	//Espera hasta que el contador llegue por lo menos a n,
	//revisando de nuevo cada timeout milisegundos
	public synchronized void acquire(int n, long timeout) throws InterruptedException {
		// The timeout only limits each wait; the method keeps waiting until the count reaches n.
		while (counter < n) {
			wait(timeout);
		}
		// The clamp to 0 is not reached after the loop, because counter is at least n there.
		counter -= n;
		if (counter < 0) {
			counter = 0;
		}
	}
}
